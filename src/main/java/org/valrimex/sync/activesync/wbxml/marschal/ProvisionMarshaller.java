package org.valrimex.sync.activesync.wbxml.marschal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.valrimex.sync.activesync.model.ProvisionSyncResponse;
import org.valrimex.sync.activesync.wbxml.codepage.ActiveSyncCodePageLookup;
import org.valrimex.sync.activesync.wbxml.codepage.ProvisionCodePage;
import org.valrimex.sync.activesync.wbxml.codepage.ProvisionCodePageField;
import org.valrimex.sync.wbxml.CodePage;
import org.valrimex.sync.wbxml.decoder.WbxmlDecoder;
import org.valrimex.sync.wbxml.decoder.WbxmlDecoderException;
import org.valrimex.sync.wbxml.decoder.WbxmlEvent;
import org.valrimex.sync.wbxml.encoder.WbxmlEncoder;

/**
 * A class that marshals and un-marshals the provision response.  Additional
 * elements are ignored when un-marshalling.
 */
public class ProvisionMarshaller implements Marshaller<ProvisionSyncResponse>
{
	/**
	 * One shared code page instance, switched to at the start of each marshal call.
	 */
	private static final CodePage CODEPAGE = new ProvisionCodePage();
	/**
	 * Writes Policies, then an optional RemoteWipe, both as direct children of Provision.
	 */
	@Override
	public void marshal(OutputStream os, ProvisionSyncResponse response) throws IOException
	{
    	// Set the code page
    	WbxmlEncoder.switchCodePage(os, CODEPAGE);
    	// Push the parent container element
    	WbxmlEncoder.pushElement(os, ProvisionCodePageField.Provision, true);
    	// Push the policies element
    	WbxmlEncoder.pushElement(os, ProvisionCodePageField.Policies, true);
    	// Push the policy element
    	WbxmlEncoder.pushElement(os, ProvisionCodePageField.Policy, true);
    	// Push the policy type element
    	WbxmlEncoder.pushElement(os, ProvisionCodePageField.PolicyType, response.getPolicyType());
       	// Check to see if the policy key exists
    	if(!"0".equals(response.getPolicyKey()))
    	{
	    	// Push the policy key element
	    	WbxmlEncoder.pushElement(os, ProvisionCodePageField.PolicyKey, response.getPolicyKey());
	    	// Push the policy status element
	    	WbxmlEncoder.pushElement(os, ProvisionCodePageField.Status, "1");
    	}
    	// Pop the policy element
    	WbxmlEncoder.popElement(os);
    	// Pop the policies element
    	WbxmlEncoder.popElement(os);
    	// Check to see if remote wipe is required
    	if(response.getRemoteWipe())
    	{
    		// Push the remote wipe element
    		WbxmlEncoder.pushElement(os, ProvisionCodePageField.RemoteWipe, true);
    		// Push the policy status element
    		WbxmlEncoder.pushElement(os, ProvisionCodePageField.Status, "1");
    		// Pop the remote wipe element
    		WbxmlEncoder.popElement(os);
    	}
    	// Pop the parent container element
    	WbxmlEncoder.popElement(os);
	}
	@Override
	public ProvisionSyncResponse unmarshal(InputStream is) throws IOException
	{
		ProvisionSyncResponse response = new ProvisionSyncResponse();
		// Once RemoteWipe is seen, later Status events are ignored, so the status kept is the last
		// one read before it.
		boolean remoteWipe = false;
		try
		{
			// Create the decoder
			WbxmlDecoder decoder = new WbxmlDecoder(is, ActiveSyncCodePageLookup.getInstance());
    		// Read all the elements; code 3 is text
			for(WbxmlEvent event ; (event = decoder.next()) != null ; )
			{
				// Names outside ProvisionCodePageField are skipped, as are known names without a case.
				ProvisionCodePageField mapping;
				try
				{
					mapping = ProvisionCodePageField.valueOf(event.getElementName());
				}
				catch (IllegalArgumentException e)
				{
					continue;
				}
				switch(mapping)
				{
    				case Status:
    					if(WbxmlEvent.TEXT == event.getCode() && !remoteWipe)
    						response.setStatus(decoder.text());
    					break;
    				case RemoteWipe:
    					// Set on any RemoteWipe event, start or otherwise.
    					response.setRemoteWipe(true);
    					remoteWipe = true;
    					break;
    				case PolicyKey:
	    				if(WbxmlEvent.TEXT == event.getCode())
							response.setPolicyKey(decoder.text());
    					break;
				}
			}
    	}
    	catch (WbxmlDecoderException wde)
		{
			// Decoder errors are wrapped to fit the Marshaller signature; the cause is kept.
			throw new IOException("Exception raised unmarshalling: " + wde.getMessage(), wde);
		}
        return response;
	}
}
