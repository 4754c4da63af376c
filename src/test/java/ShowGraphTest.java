import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

// Each test hosts ShowGraph as the browser plug-in did, against the switch stand-in in stubs/.
public class ShowGraphTest
{
	// 3 Mega, 2 Giga, 2 Trunk ports, so AllPorts 7 and the group codes 9, 10 and 11.
	static final String PORTS = "M 1 2 3 4 5 6 7 8 9\nM down\nM 21 22 23 24 25 26 27 28 29\n"
		+ "G down\nG 41 42 43 44 45 46 47 48 49\nT down\nT 61 62 63 64 65 66 67 68 69\n";

	Path ports;
	Process device;
	Frame frame;
	ShowGraph applet;

	void startDevice( String address ) throws Exception
	{
		ports = Files.createTempFile( "ports", ".txt" );
		Files.writeString( ports, PORTS );
		ports.toFile().deleteOnExit();
		// The ports file is passed by path and read again at every query, so a test can change the
		// counters while the applet runs.
		device = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "stubs/EtherDevice.java", ports.toString(), address )
			.redirectErrorStream( true ).start();
		String line = new BufferedReader( new InputStreamReader( device.getInputStream() ) ).readLine();
		assertTrue( "switch stand-in: " + line, line != null && line.startsWith( "listening" ) );
	}

	void show( String codeBase, int style, int category, int port ) throws Exception
	{
		Map<String, String> params = new HashMap<>();
		params.put( "Title", "Test" );
		params.put( "Style", String.valueOf( style ) );
		params.put( "PacketCategory", String.valueOf( category ) );
		params.put( "Port", String.valueOf( port ) );
		params.put( "AllMegaPortNums", "3" );
		params.put( "AllGigaPortNums", "2" );
		params.put( "AllTrunkPortNums", "2" );
		// Seven names, one for each of the 3 + 2 + 2 ports.
		for ( int i = 0 ; i < 7 ; i++ )
			params.put( "PortName" + i, String.valueOf( i + 1 ) );
		URL base = new URL( codeBase );
		applet = new ShowGraph();
		applet.setStub( new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter( String name ) { return params.get( name ); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize( int width, int height ) { }
		} );
		// The pixel checks in lostSwitchShowsConnectingUntilItAnswersAgain assume this 400 x 250
		// size.
		applet.setPreferredSize( new Dimension( 400, 250 ) );
		frame = new Frame();
		frame.add( applet );
		frame.pack();
		applet.setVisible( false );
		// Called from this thread, not the event thread, as the plug-in did.
		applet.init();
		applet.setVisible( true );
		frame.setVisible( true );
		applet.start();
	}

	@After
	public void close()
	{
		if ( applet != null && applet.theGraph != null )
			applet.stop();
		if ( frame != null )
			frame.dispose();
		if ( device != null )
			device.destroy();
	}

	/**
	 * A field that does not exist fails the test as an AssertionError and is not thrown as a
	 * checked exception.
	 */
	Object get( String name )
	{
		try
		{
			Field field = ShowGraph.class.getDeclaredField( name );
			field.setAccessible( true );
			return field.get( applet );
		}
		catch ( ReflectiveOperationException e )
		{
			throw new AssertionError( e );
		}
	}

	// The first value of row `row` of data1, data2 and data3: a port's bars, or a line's first sample.
	int[] sample( int row )
	{
		int[] values = new int[3];
		for ( int i = 0 ; i < 3 ; i++ )
			values[i] = ( (int[][]) get( "data" + ( i + 1 ) ) )[row][0];
		return values;
	}

	static void waitFor( String what, BooleanSupplier done ) throws Exception
	{
		// The condition is checked before the first 50 ms sleep, and checking stops after 10 s.
		for ( long end = System.currentTimeMillis() + 10000 ; !done.getAsBoolean() ; Thread.sleep( 50 ) )
			assertTrue( "timed out waiting for " + what, System.currentTimeMillis() < end );
	}

	BooleanSupplier sampled( int row, int... values )
	{
		return () -> Arrays.equals( sample( row ), values );
	}

	@Test
	public void lineGraphAddsBothTriplesOfOnePort() throws Exception
	{
		startDevice( "127.0.0.1" );
		// A host name and a port in the code base are looked up as they stand.
		show( "http://localhost:8080/", 0, 0, 2 );
		// Port 2 is the third line, "M 21 ... 29", so a line sums its first two triples: 21 + 24 =
		// 45, 22 + 25 = 47, 23 + 26 = 49.
		waitFor( "a sample", sampled( 0, 21 + 24, 22 + 25, 23 + 26 ) );
	}

	@Test
	public void megaBarsShowTheFirstTripleOfEachActivePort() throws Exception
	{
		startDevice( "127.0.0.1" );
		// Code 9 is the Mega group. The second Mega line is down, so only ports 0 and 2 are
		// active.
		show( "http://127.0.0.1/", 1, 1, 9 );
		waitFor( "two active Mega ports painted", () -> (int) get( "Exist_PORT_MEGA_NUM" ) == 2 );
		assertArrayEquals( new int[] { 0, 2, 0 }, (int[]) get( "ActivateMegaPort" ) );
		assertArrayEquals( new int[] { 1, 2, 3 }, sample( 0 ) );
		assertArrayEquals( new int[] { 21, 22, 23 }, sample( 2 ) );
	}

	@Test
	public void gigaBarsShowTheSecondTriple() throws Exception
	{
		startDevice( "127.0.0.1" );
		// Port 3 is down, so port 4 (41 ... 49) is the only active Giga port, and its second
		// triple is 44, 45, 46.
		show( "http://127.0.0.1/", 1, 2, 10 );
		// The axis maximum is taken over the active port's row, not the first row: 46 rounded up.
		waitFor( "the axis maximum of 50", () -> (int) get( "MaxPacketNum" ) == 50 );
		assertEquals( 1, (int) get( "Exist_PORT_GIGA_NUM" ) );
		assertEquals( 4, ( (int[]) get( "ActivateGigaPort" ) )[0] );
		assertArrayEquals( new int[] { 44, 45, 46 }, sample( 1 ) );
	}

	@Test
	public void trunkBarsShowTheErrorCounters() throws Exception
	{
		startDevice( "127.0.0.1" );
		// Port 5 is down, and port 6's counters run 61 ... 69, which gives an axis maximum of 69
		// rounded up to 70.
		show( "http://127.0.0.1/", 1, 3, 11 );
		waitFor( "the axis maximum of 70", () -> (int) get( "MaxPacketNum" ) == 70 );
		assertEquals( 1, (int) get( "Exist_PORT_TRUNK_NUM" ) );
		assertEquals( 6, ( (int[]) get( "ActivateTrunkPort" ) )[0] );
		// Tx-Error (counter 8), Rx-Error (counter 6), then the unlabelled counter 7.
		assertArrayEquals( new int[] { 69, 67, 68 }, sample( 1 ) );
		// With no Trunk port up, the next paint draws an empty group on an axis of 0.
		Files.writeString( ports, PORTS.replace( "T 61 62 63 64 65 66 67 68 69", "T down" ) );
		waitFor( "an empty Trunk group painted", () -> (int) get( "MaxPacketNum" ) == 0 );
	}

	@Test
	public void lostSwitchShowsConnectingUntilItAnswersAgain() throws Exception
	{
		show( "http://127.0.0.1/", 0, 0, 0 );
		BufferedImage image = (BufferedImage) applet.offscreenImage;
		// Once "Connecting..." is drawn, the black plot area is gone and red text stands there.
		waitFor( "Connecting...", () -> image.getRGB( 202, 127 ) != 0xFF000000
			&& Arrays.stream( image.getRGB( 0, 0, 400, 250, null, 0, 400 ) ).anyMatch( rgb -> rgb == 0xFFFF0000 ) );
		assertNotEquals( 0, (int) get( "StopIndex" ) );
		startDevice( "127.0.0.1" );
		// The first sample after the outage lands at the start of a new history.
		waitFor( "a sample after the outage", sampled( 0, 1 + 4, 2 + 5, 3 + 6 ) );
		assertFalse( (boolean) get( "ErrorFlags" ) );
	}

	@Test
	public void ipv6CodeBaseReachesTheSwitch() throws Exception
	{
		startDevice( "::1" );
		show( "http://[::1]/", 0, 1, 0 );
		assertTrue( applet.v6Flag );
		waitFor( "a sample over IPv6", sampled( 0, 1, 2, 3 ) );
	}

	@Test
	public void stopEndsThePolling() throws Exception
	{
		startDevice( "127.0.0.1" );
		show( "http://127.0.0.1/", 0, 0, 0 );
		waitFor( "a sample", sampled( 0, 1 + 4, 2 + 5, 3 + 6 ) );
		Thread polling = applet.theGraph;
		applet.stop();
		// The wait is bounded, so a thread that never ends fails the assertion instead of hanging
		// the test.
		polling.join( 1000 );
		assertFalse( polling.isAlive() );
		// A page left and visited again: start() after stop() polls anew.
		applet.start();
		waitFor( "a sample after the restart", sampled( 0, 1 + 4, 2 + 5, 3 + 6 ) );
	}
}
