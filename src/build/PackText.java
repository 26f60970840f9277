import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Build step (run by pom.xml at generate-resources): packs the readable text files of
 * src/main/text into the binary resources the game opens.
 * <ul>
 * <li>strings.txt ("id text" per line, ids 0, 1, 2 ... in order; text in double quotes keeps its
 * outer spaces) becomes "/o": one ignored byte, a little-endian entry count, the little-endian
 * end offset of every entry, then the UTF-8 text of all entries.</li>
 * <li>teams.txt (a TEAM line followed by its 16 player lines, '#' starts a comment) becomes
 * "/d": 92 team levels, 92 team records of 14 bytes from offset 92, 16 player records of 11 bytes
 * per team from offset 1380, and the names from offset 17572.</li>
 * </ul>
 * Usage: java PackText.java textDir outputDir
 */
public class PackText
{
	static final int TEAMS = 92, PLAYERS = 16, TEAM_BASE = 92, PLAYER_BASE = 1380, NAME_BASE = 17572;

	public static void main( String[] args ) throws IOException
	{
		File in = new File( args[0] ), out = new File( args[1] );
		out.mkdirs();
		write( new File( out, "o" ), packStrings( read( new File( in, "strings.txt" ) ) ) );
		write( new File( out, "d" ), packTeams( read( new File( in, "teams.txt" ) ) ) );
	}

	static List<String> read( File f ) throws IOException
	{
		return Files.readAllLines( f.toPath(), StandardCharsets.UTF_8 );
	}

	static void write( File f, byte[] data ) throws IOException
	{
		try( FileOutputStream os = new FileOutputStream( f ) )
		{
			os.write( data );
		}
	}

	static byte[] packStrings( List<String> lines )
	{
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		head.write( 0 );
		putIntLE( head, lines.size() );
		for( int id = 0; id < lines.size(); id++ )
		{
			String line = lines.get( id );
			int space = line.indexOf( ' ' );
			if( space < 0 || Integer.parseInt( line.substring( 0, space ) ) != id )
			{
				throw new IllegalArgumentException( "strings.txt line " + ( id + 1 ) + ": expected id " + id );
			}
			String text = line.substring( space + 1 );
			if( text.length() >= 2 && text.startsWith( "\"" ) && text.endsWith( "\"" ) )
			{
				text = text.substring( 1, text.length() - 1 );
			}
			blob.writeBytes( text.getBytes( StandardCharsets.UTF_8 ) );
			putIntLE( head, blob.size() );
		}
		head.writeBytes( blob.toByteArray() );
		return head.toByteArray();
	}

	static byte[] packTeams( List<String> lines )
	{
		byte[] d = new byte[NAME_BASE];
		ByteArrayOutputStream names = new ByteArrayOutputStream();
		int team = -1, player = 0;
		for( String line : lines )
		{
			if( line.isEmpty() || line.startsWith( "#" ) )
			{
				continue;
			}
			String[] f = line.split( " ", 0 );
			if( f[0].equals( "TEAM" ) )
			{
				if( team >= 0 && player != PLAYERS )
				{
					throw new IllegalArgumentException( "team " + team + " has " + player + " players" );
				}
				team++;
				player = 0;
				// team names start with '^' so the game keeps them as they are
				String name = "^" + join( f, 8 );
				int r = TEAM_BASE + team * 14;
				d[team] = (byte) Integer.parseInt( f[2] );
				putName( d, r, names, name );
				d[r + 2] = (byte) name.length();
				byte[] code = f[1].getBytes( StandardCharsets.US_ASCII );
				System.arraycopy( code, 0, d, r + 3, 3 );
				putHex( d, r + 6, f[3] );
				d[r + 10] = (byte) Integer.parseInt( f[4] );
				for( int i = 0; i < 3; i++ )
				{
					d[r + 11 + i] = (byte) Integer.parseInt( f[5 + i] );
				}
			}
			else
			{
				String name = join( f, 9 );
				if( name.length() < 1 || name.length() > 16 )
				{
					throw new IllegalArgumentException( "player name of 1 to 16 characters: " + line );
				}
				int r = PLAYER_BASE + 11 * ( team * PLAYERS + player );
				putName( d, r, names, name );
				int role = "GK DF MF FW".indexOf( f[0] ) / 3;
				d[r + 2] = (byte) ( ( name.length() & 15 ) << 4 | ( role == 3 ? 4 : role ) );
				for( int i = 0; i < 7; i++ )
				{
					d[r + 3 + i] = (byte) Integer.parseInt( f[1 + i] );
				}
				d[r + 10] = (byte) Integer.parseInt( f[8], 16 );
				player++;
			}
		}
		if( team != TEAMS - 1 || player != PLAYERS )
		{
			throw new IllegalArgumentException( "teams.txt needs " + TEAMS + " teams of " + PLAYERS + " players" );
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.writeBytes( d );
		all.writeBytes( names.toByteArray() );
		return all.toByteArray();
	}

	/** Big-endian offset of the name in the text block at bytes 0 and 1 of a record. */
	static void putName( byte[] d, int r, ByteArrayOutputStream names, String name )
	{
		d[r] = (byte) ( names.size() >> 8 );
		d[r + 1] = (byte) names.size();
		names.writeBytes( name.getBytes( StandardCharsets.ISO_8859_1 ) );
	}

	static void putHex( byte[] d, int at, String hex )
	{
		for( int i = 0; i < hex.length(); i += 2 )
		{
			d[at + i / 2] = (byte) Integer.parseInt( hex.substring( i, i + 2 ), 16 );
		}
	}

	static String join( String[] f, int from )
	{
		StringBuilder s = new StringBuilder();
		for( int i = from; i < f.length; i++ )
		{
			s.append( i > from ? " " : "" ).append( f[i] );
		}
		return s.toString();
	}

	static void putIntLE( ByteArrayOutputStream os, int v )
	{
		os.write( v );
		os.write( v >> 8 );
		os.write( v >> 16 );
		os.write( v >> 24 );
	}
}
