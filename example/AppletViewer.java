// An example applet host: it does the part of the browser's Java plug-in that ShowGraph needs, and
// no more. For each <applet> tag of the page it opens a window holding a new ShowGraph, hands it the
// tag's <param>s and code base, and calls init() then start(); closing the window calls stop() then
// destroy().
// Run: java -cp target/classes example/AppletViewer.java example/switch.html
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer
{
	/**
	 * Returns the first double-quoted value of the attribute, matched without regard to case, or
	 * null when the tag has none; a single-quoted or unquoted value counts as absent.
	 */
	static String attribute( String tag, String name )
	{
		Matcher value = Pattern.compile( "\\b" + name + "\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE ).matcher( tag );
		return value.find() ? value.group( 1 ) : null;
	}

	public static void main( String[] args ) throws Exception
	{
		String page = Files.readString( Path.of( args[0] ) );
		// Lazy and DOTALL, so each applet runs up to its own closing tag, even across lines; an
		// applet with no closing tag is skipped.
		Matcher applets = Pattern.compile( "<applet([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL ).matcher( page );
		for ( int n = 0 ; applets.find() ; n++ )
		{
			String tag = applets.group( 1 );
			Map<String, String> params = new HashMap<>();
			Matcher param = Pattern.compile( "<param([^>]*)>", Pattern.CASE_INSENSITIVE ).matcher( applets.group( 2 ) );
			while ( param.find() )
				params.put( attribute( param.group( 1 ), "name" ), attribute( param.group( 1 ), "value" ) );
			// A missing or relative codebase throws here and ends the run, along with any applets
			// later in the page.
			URL codeBase = new URL( attribute( tag, "codebase" ) );

			ShowGraph applet = new ShowGraph();
			applet.setStub( new AppletStub()
			{
				public boolean isActive() { return true; }
				public URL getDocumentBase() { return codeBase; }
				public URL getCodeBase() { return codeBase; }
				public String getParameter( String name ) { return params.get( name ); }
				// There is no context, so any applet call through it meets null.
				public AppletContext getAppletContext() { return null; }
				public void appletResize( int width, int height ) { }
			} );
			// Both width and height must be present as whole numbers, or parseInt throws.
			applet.setPreferredSize( new Dimension( Integer.parseInt( attribute( tag, "width" ) ), Integer.parseInt( attribute( tag, "height" ) ) ) );
			Frame frame = new Frame( params.get( "Title" ) );
			frame.add( applet );
			// Displayable and sized before init(), which takes its graph size and offscreen image from it,
			// and hidden until start(), so that nothing paints before init() has made that image.
			frame.pack();
			applet.setVisible( false );
			// Windows tile two to a row, each offset by this frame's own size: n = 3 goes to
			// (width, height).
			frame.setLocation( n % 2 * frame.getWidth(), n / 2 * frame.getHeight() );
			frame.addWindowListener( new WindowAdapter()
			{
				public void windowClosing( WindowEvent e )
				{
					// Once only; off the event thread, since stop() waits for the polling thread's last sleep.
					frame.removeWindowListener( this );
					frame.setVisible( false );
					// The frame is disposed only after destroy() has returned.
					new Thread( () -> { applet.stop(); applet.destroy(); frame.dispose(); } ).start();
				}
			} );
			// From this thread, not the event thread, as the plug-in did.
			applet.init();
			applet.setVisible( true );
			frame.setVisible( true );
			applet.start();
		}
	}
}
