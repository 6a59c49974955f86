package org.valrimex.sync.activesync.wbxml.marschal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.valrimex.sync.activesync.model.Folder;
import org.valrimex.sync.activesync.model.FolderHierachy;
import org.valrimex.sync.activesync.model.FolderType;
import org.valrimex.sync.activesync.wbxml.codepage.ActiveSyncCodePageLookup;
import org.valrimex.sync.activesync.wbxml.codepage.FolderHierachyCodePageField;
import org.valrimex.sync.activesync.wbxml.codepage.FolderHierarchyCodePage;
import org.valrimex.sync.wbxml.CodePage;
import org.valrimex.sync.wbxml.CodePageField;
import org.valrimex.sync.wbxml.decoder.WbxmlDecoder;
import org.valrimex.sync.wbxml.decoder.WbxmlDecoderException;
import org.valrimex.sync.wbxml.decoder.WbxmlEvent;
import org.valrimex.sync.wbxml.encoder.WbxmlEncoder;

/**
 * A bean that marshals and un-marshals a FolderHierachy object to and from 
 * it's WBXML representation.  
 */
public final class FolderHierarchyMarshaller implements Marshaller<FolderHierachy>
{
    /**
     * One shared code page instance, switched to at the start of each marshal call so output never
     * depends on the encoder's previous page.
     */
    private static final CodePage CODEPAGE = new FolderHierarchyCodePage();
    /**
     * Constructor.
     */
    public FolderHierarchyMarshaller()
    {
        // Initialise the code page field enum
        FolderHierachyCodePageField.values();
    }
    @Override
    public void marshal(OutputStream os, FolderHierachy fh) throws IOException
    {
    	// Set the code page
    	WbxmlEncoder.switchCodePage(os, CODEPAGE);
    	// Push the parent element
    	WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.FolderSync, true);
       	// Store the sync key
    	String syncKey = fh.getSyncKey();
    	// A null sync key or status is left out rather than written as empty.
    	if(syncKey != null)
    		WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.SyncKey, syncKey);
       	// Store the status
    	String status = fh.getStatus();
    	if(status != null)
    		WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.Status, status);
    	// If there are folders, then push there details
    	int folderCount = fh.getFolderCount();
		// With no folders the whole Changes block, including Count, is left out.
		if(folderCount > 0)
		{
			// Push the changes element
			WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.Changes, true);
			// Push the count
	    	WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.Count, String.valueOf(folderCount));
			// Do the added, deleted and updated
			marshal(os, FolderHierachyCodePageField.Add, fh.getAdded());
			// Inside Changes the order is always Add, then Delete, then Update.
			marshal(os, FolderHierachyCodePageField.Delete, fh.getDeleted());
			marshal(os, FolderHierachyCodePageField.Update, fh.getUpdated());
			// Pop the changes element
			WbxmlEncoder.popElement(os);
		}
		// Pop the parent element
    	WbxmlEncoder.popElement(os);
    }
    /**
     * Creates a new folder XML element with the specified name and code page
     * and stores the fields from the specified folder.
     * @param os The output stream to marshal to.
     * @param element The element to store.
     * @param folder The folder that provides the data to marshal.
     * @param syncKey The sync key from the folder hierachy.
     * @throws IOException in the event of an error marshalling.
     */
    public void marshalAction(OutputStream os, CodePageField element, Folder folder, String syncKey) throws IOException
    {
    	// Set the code page
    	WbxmlEncoder.switchCodePage(os, CODEPAGE);
    	// Create the folder element
    	WbxmlEncoder.pushElement(os, element, true);
    	// Send the sync key
    	WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.SyncKey, syncKey);
    	// Unlike the list form below, Type is written here only when the folder has one.
    	WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.ServerId, folder.getServerId());
    	WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.ParentId, folder.getParentId());
    	WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.DisplayName, folder.getDisplayName());
    	if(folder.getType() != null)
    		WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.Type, String.valueOf(folder.getType().getId()));
    	// Pop the folder element
    	WbxmlEncoder.popElement(os);
    }
    /**
     * Creates a new folder XML element with the specified name and code page
     * and stores the fields from the specified folder.
     * @param os The output stream to marshal to.
     * @param element The element to store.
     * @param folders The folders to marshal.
     * @throws IOException in the event of an error marshalling.
     */
    private void marshal(OutputStream os, CodePageField element, List<Folder> folders) throws IOException
    {
    	// An empty list writes nothing; a null list throws NullPointerException.
    	if(!folders.isEmpty())
    	{
	    	for(Folder folder : folders)
	    	{
		    	// Create the folder element
		    	WbxmlEncoder.pushElement(os, element, true);
		    	WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.ServerId, folder.getServerId());
		    	WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.ParentId, folder.getParentId());
		    	WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.DisplayName, folder.getDisplayName());
		    	// Every listed folder must have a non-null type, or this throws
		    	// NullPointerException.
		    	WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.Type, String.valueOf(folder.getType().getId()));
		    	// Pop the folder element
		    	WbxmlEncoder.popElement(os);
	    	}
    	}    	
    }
    @Override
    public FolderHierachy unmarshal(InputStream is) throws IOException
    {
    	FolderHierachy fh = new FolderHierachy();
    	// Holds the most recently opened Add, Delete or Update folder; it is never cleared, so
    	// later folder fields go to the last one opened.
    	Folder folder = null;
		try
		{
			// Create the decoder
			WbxmlDecoder decoder = new WbxmlDecoder(is, ActiveSyncCodePageLookup.getInstance());
    		// Read all the elements; code 1 is a start element, code 3 is text
			for(WbxmlEvent event ; (event = decoder.next()) != null ; )
			{
				// Enum.valueOf throws IllegalArgumentException for an element name outside this
				// enum, which ends parsing without being wrapped as IOException.
				FolderHierachyCodePageField mapping = FolderHierachyCodePageField.valueOf(event.getElementName());
				switch(mapping)
				{
    				case Add:
    					// Only start events open a folder; it is added to its list at once and
    					// filled in through this reference as its fields arrive.
    					if(WbxmlEvent.START_TAG == event.getCode())
    					{
    						folder = new Folder();
    						fh.getAdded().add(folder);
    					}
    					break;
    				case Delete:
    					if(WbxmlEvent.START_TAG == event.getCode())
    					{
    						folder = new Folder();
    						fh.getDeleted().add(folder);
    					}
    					break;
    				case Update:
    					if(WbxmlEvent.START_TAG == event.getCode())
    					{
    						folder = new Folder();
    						fh.getUpdated().add(folder);
    					}
    					break;
    				// Status and SyncKey always go to the hierarchy, even inside a folder element.
    				case Status:
    					if(WbxmlEvent.TEXT == event.getCode())
    						fh.setStatus(decoder.text());
    					break;
    				case SyncKey:
	    				if(WbxmlEvent.TEXT == event.getCode())
							fh.setSyncKey(decoder.text());
    					break;
    				case ParentId:
	    				// ParentId and DisplayName seen before any folder element are dropped.
	    				if(WbxmlEvent.TEXT == event.getCode() && null != folder)
							folder.setParentId(decoder.text());
    					break;					
    				case DisplayName:
    					if(WbxmlEvent.TEXT == event.getCode() && null != folder)
							folder.setDisplayName(decoder.text());
    					break;
    				case Type:
    					if(WbxmlEvent.TEXT == event.getCode())
    					{
    						// The text is shifted down by one to index FolderType.values(), so "1"
    						// picks the first constant. Parsing runs even with no folder, so
    						// non-numeric text, "0" or too large a value throws.
    						int type = Integer.parseInt(decoder.text()) - 1;
    						if(null != folder)
    							folder.setType(FolderType.values()[type]);
    					}
    					break;
    				case ServerId:
    					if(WbxmlEvent.TEXT == event.getCode())
    					{
    						// A ServerId before any folder element belongs to the hierarchy
    						// itself.
    						if(null != folder)
    							folder.setServerId(decoder.text());
    						else
    							fh.setServerId(decoder.text());
    					}
    					break;
      			}  				
			}
    	}
    	catch (WbxmlDecoderException wde)
		{
			// Decoder errors are wrapped to fit the Marshaller signature; the cause is kept.
			throw new IOException("Exception raised unmarshalling: " + wde.getMessage(), wde);
		}
        return fh;
    }   
}
