/*
 * Builds one request URL from three application properties when constructed, and fetchStatus sends
 * it over an HTTP connection and reads the whole reply. While reading, it sorts a leading
 * "SUCCESS:" or "FAILURE:<CODE>:" prefix into one of the status bytes below. After fetchStatus
 * returns, isSuccess and getResponse read the stored result.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class LicenseStatusChecker
{
	public final static byte STATUS_SUCCESS = 12;
	public final static byte STATUS_FAILURE = 11;
	public final static byte STATUS_FAILURE_EXPIRED = 5;
	public final static byte STATUS_FAILURE_DB_ERROR = 4; 
	public final static byte STATUS_FAILURE_INVALID_OWNERIDENTIFIER = 6;
	public final static byte STATUS_FAILURE_INVALID_INSTANCEIDENTIFIER = 7;
	public final static byte STATUS_FAILURE_NO_INSTANCEIDENTIFIER_OWNERIDENTIFIER = 8;
	public final static byte STATUS_FAILURE_NO_OWNERIDENTIFIER = 9;
	public final static byte STATUS_FAILURE_NO_INSTANCEIDENTIFIER = 10;
	
	public final static byte STATUS_GENERAL_ERROR = 1;	
	public final static byte STATUS_ABORTED = 2;	
	public final static byte STATUS_EXCEPTION = 3;
	
	/**
	 * Holds STATUS_GENERAL_ERROR until fetchStatus runs, so isSuccess is false before any fetch.
	 */
	private byte status = 1;
	private String response;	
	private boolean aborted = false;
	private String requestUrl;
	
	public LicenseStatusChecker(final MIDlet aMidlet)
	{
		final String url = aMidlet.getAppProperty("sony.motricity.url");
		final String ownerIdentifier = aMidlet.getAppProperty("CarrierDeviceId");
		final String instanceIdentifier = aMidlet.getAppProperty("sony.motricity.instanceIdentifier");		
		
		// If an identifier property is absent, urlEncode returns null, and StringBuffer appends it
		// as the four characters "null".
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append(url);
		urlBuffer.append("?instanceIdentifier=");
		urlBuffer.append(urlEncode(instanceIdentifier));
		urlBuffer.append("&ownerIdentifier=");
		urlBuffer.append(urlEncode(ownerIdentifier));
		requestUrl = urlBuffer.toString();
	}
	
	public final boolean isSuccess()
	{
		return status == STATUS_SUCCESS;
	}
	
	public final String getResponse()
	{		
		// Never returns null: before a fetch, or after one that threw, the caller gets an empty
		// string.
		return response == null ? "" : response;
	}		

	public final void fetchStatus()
	{
		// Resets every result field, so each call starts fresh and no status is carried over from
		// an earlier fetch.
		status = STATUS_GENERAL_ERROR;
		response = null;
		aborted = false;
		HttpConnection connection = null;
		InputStream inputStream = null;
		StringBuffer responseBuffer = new StringBuffer();
		try
		{
			connection = (HttpConnection) Connector.open(requestUrl);
			inputStream = connection.openInputStream();
						
			int i = -1;
			// Holds the position of the character just appended; it starts at -1 so that the first
			// character gets 0.
			int index = -1;
			int delim = -1;
			int start = -1;
			while((i = inputStream.read()) != -1)
			{
				if(aborted)
				{
					status = STATUS_ABORTED;
					break;
				}
				
				responseBuffer.append((char) i);
				index++;
				
				// status code already parsed, only collect the rest
				if(delim != -1)
					continue;
					
				// Parsing happens only at colons. For the reply "FAILURE:EXPIRED:x", the colon at
				// 7 sees "FAILURE:" and sets start = 7, then the colon at 15 sees
				// "FAILURE:EXPIRED:" and sets status 5. If the first colon ends text other than
				// these two words, start stays -1 and no later buffer can match, so status stays
				// STATUS_GENERAL_ERROR.
				if(responseBuffer.charAt(index) == ':')
				{					
					if(start == -1)
					{
						String startWord = responseBuffer.toString();
						if(startWord.equals("FAILURE:"))
						{							
							start = index;							
						}else if(startWord.equals("SUCCESS:"))
						{							
							// On "SUCCESS:", setting delim makes the loop keep the rest of the
							// reply without parsing it again.
							delim = index;
							status = STATUS_SUCCESS;
						}										
					}else
					{
						delim = index;							
						final String errorCode = responseBuffer.toString();
						if(errorCode.equals("FAILURE:EXPIRED:"))
						{							
							status = STATUS_FAILURE_EXPIRED;
						}else if(errorCode.equals("FAILURE:DB_ERROR:"))
						{							
							status = STATUS_FAILURE_DB_ERROR;
						}else if(errorCode.equals("FAILURE:INVALID_OWNERIDENTIFIER:"))
						{						
							status = STATUS_FAILURE_INVALID_OWNERIDENTIFIER;
						}else if(errorCode.equals("FAILURE:INVALID_INSTANCEIDENTIFIER:"))
						{								
							status = STATUS_FAILURE_INVALID_INSTANCEIDENTIFIER;
						}else if(errorCode.equals("FAILURE:NO_INSTANCEIDENTIFIER_OWNERIDENTIFIER:"))
						{							
							status = STATUS_FAILURE_NO_INSTANCEIDENTIFIER_OWNERIDENTIFIER;
						}else if(errorCode.equals("FAILURE:NO_OWNERIDENTIFIER:"))
						{								
							status = STATUS_FAILURE_NO_OWNERIDENTIFIER;
						}else if(errorCode.equals("FAILURE:NO_INSTANCEIDENTIFIER:"))
						{							
							status = STATUS_FAILURE_NO_INSTANCEIDENTIFIER;
						}else
						{
							// Any code not listed, such as "FAILURE:OTHER:", becomes the general
							// STATUS_FAILURE (11).
							status = STATUS_FAILURE;
						}						
					}							
				}		
			}
								
			// The stored reply includes the prefix. It is set only when reading ends without an
			// exception.
			response = responseBuffer.toString();			
		}catch(Exception e)
		{
			// A status parsed before the failure is kept. For example, if the connection drops
			// after "SUCCESS:", isSuccess stays true but getResponse returns "".
			if(status == STATUS_GENERAL_ERROR)
				status = STATUS_EXCEPTION;
		}finally
		{
			// Errors while closing are ignored, so they never change the status already set.
			try
			{
				if(inputStream != null)
					inputStream.close();
				if(connection != null)
					connection.close();
			}catch(Exception e)
			{				
			}
		}	
	}
	
    /**
     * Keeps letters, digits and "-", "_" and "." as they are, turns a space into "+", and writes
     * every other char as "%" plus the last two lowercase hex digits of its code. For example "/"
     * (0x2f) becomes "%2f", a newline (0xa) is padded to "%0a", and a char of 0x263a keeps only
     * "%3a".
     */
    private static String urlEncode(String str)
    {
    	if(str == null)
    		return null;
    	
        final StringBuffer sb = new StringBuffer();
        for(int i = 0; i < str.length(); i++)
        {
            final char c = str.charAt(i);
            switch (c) 
            {   
                case '-': case '_': case '.':
                case 'a': case 'b': case 'c': case 'd': case 'e': case 'f': case 'g':
                case 'h': case 'i': case 'j': case 'k': case 'l': case 'm': case 'n':
                case 'o': case 'p': case 'q': case 'r': case 's': case 't': case 'u':
                case 'v': case 'w': case 'x': case 'y': case 'z':
                case 'A': case 'B': case 'C': case 'D': case 'E': case 'F': case 'G':
                case 'H': case 'I': case 'J': case 'K': case 'L': case 'M': case 'N':
                case 'O': case 'P': case 'Q': case 'R': case 'S': case 'T': case 'U':
                case 'V': case 'W': case 'X': case 'Y': case 'Z':
                case '0': case '1': case '2': case '3': case '4': case '5': case '6':
                case '7': case '8': case '9':
                	sb.append(c);
                    break;
                case ' ':
                    sb.append('+');
                    break;
                default:
                    String s = Integer.toHexString(c);
                    if (s != null && s.length() > 0)
                    {
                        sb.append('%');
                        if (s.length() > 1)
                        {
                            sb.append(s.charAt(s.length() - 2));
                            sb.append(s.charAt(s.length() - 1));
                        }else
                        {
                            sb.append('0');
                            sb.append(s.charAt(s.length() - 1));
                        }
                    }
            }
        }
        return sb.toString();
    }

}
