package cattura.utils.string;

import java.text.Normalizer;
import java.util.Random;

public class StringUtilities
{
	private static final String INVALID_CHARACTERS_FOR_ID = "\b\r\f\n\t \\/:&.,'+=#<>{}[]()~$%^*;?@!`|\""; //< characters disallowed in IDs


	/**
	 * Create a safe ID, where invalid characters are replaced by -
	 * @param id The id to 'sanitize'
	 * @return The safe id
	 */
	public static String createSafeID( String id )
	{
		return createSafeID( id, false );
	}

	/**
	 * Create a safe ID, where invalid characters are replaced by -
	 * @param id The id to 'sanitize'
	 * @param keepAccents Keep accented characters
	 * @return The safe id
	 */
	public static String createSafeID( String id, boolean keepAccents )
	{
		if( id == null )
			return null;

		// Each disallowed character is replaced one by one, so a run of them gives a run of
		// dashes: "a, b" becomes "a--b".
		for( char c : INVALID_CHARACTERS_FOR_ID.toCharArray() )
		{
			id = id.replace( String.valueOf( c ), "-" );
		}

		// Drop a single leading '-', unless it is the whole ID
		if( id.startsWith("-") && id.length() > 1 )
		{
			id = id.substring( 1 );
		}

		// Without accents, NFD splits "é" into "e" plus a combining mark, which the ASCII filter
		// drops; other non-ASCII characters vanish entirely.
		if( keepAccents )
			return id;

		// Remove all accents (and any other non-ASCII characters)
		return Normalizer.normalize( id, Normalizer.Form.NFD ).replaceAll("[^\\p{ASCII}]", "" );
	}

	public static String createRandomString( int length )
	{
		return createRandomString( length, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890" );
	}

	public static String createRandomString( int length, String allowedCharacters )
	{
		StringBuilder sb = new StringBuilder();
		Random rnd = new Random();
		for( int i = 0; i < length; i++ )
		{
			// allowedCharacters must be non-empty, as nextInt(0) throws; a length of zero or less
			// gives "".
			sb.append( allowedCharacters.charAt( rnd.nextInt( allowedCharacters.length() ) ) );
		}
		return sb.toString();
	}

}
