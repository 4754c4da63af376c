// A plain stand-in for the managed switch (a device, not rebuilt here): it answers ShowGraph's
// traffic query on TCP port 4001 from a ports file, read anew at every query.
// Run: java stubs/EtherDevice.java stubs/ports.txt [address]   (default 127.0.0.1; ::1 for IPv6)
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class EtherDevice
{
	public static void main( String[] args ) throws IOException
	{
		Path ports = Path.of( args[0] );
		InetAddress address = InetAddress.getByName( args.length > 1 ? args[1] : "127.0.0.1" );
		try ( ServerSocket server = new ServerSocket( 4001, 50, address ) )
		{
			System.out.println( "listening on " + server.getLocalSocketAddress() );
			while ( true )
			{
				try ( Socket sock = server.accept() )
				{
					DataInputStream in = new DataInputStream( sock.getInputStream() );
					int command = in.readInt();
					int code = in.readInt();
					sock.getOutputStream().write( reply( Files.readAllLines( ports ), command == 0x05000004 ? code : -1 ) );
				}
				catch ( IOException err )
				{
					System.out.println( "EtherDevice: " + err );
				}
			}
		}
	}

	// Each line: the group letter M, G or T, then nine counters or the word down.
	static byte[] reply( List<String> lines, int code ) throws IOException
	{
		List<String[]> ports = new ArrayList<>();
		for ( String line : lines )
		{
			if ( !line.isBlank() && !line.trim().startsWith( "#" ) )
				ports.add( line.trim().split( "\\s+" ) );
		}
		int all = ports.size();
		String group = code == all + 2 ? "M" : code == all + 3 ? "G" : code == all + 4 ? "T" : null;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( buf );
		if ( group == null && ( code < 0 || code >= all ) )
		{
			out.write( new byte[] { 5, 1 } );
			return buf.toByteArray();
		}
		out.write( new byte[] { 5, 0, 0, 0 } );
		int mask = 0;
		for ( int i = 0 ; i < all ; i++ )
		{
			String[] port = ports.get( i );
			boolean up = !port[1].equals( "down" );
			if ( up )
				mask |= 1 << i;
			if ( i == code || port[0].equals( group ) )
			{
				for ( int k = 1 ; k <= 9 ; k++ )
					out.writeInt( up ? Integer.parseInt( port[k] ) : 0 );
			}
		}
		out.writeInt( mask );
		return buf.toByteArray();
	}
}
