/*
 * Runs the folder-hierarchy requests of an ActiveSync account over HTTP. Each public method opens
 * a connection from the shared ActiveSyncContext, posts a WBXML body built by a private helper,
 * and reads the reply through the static marshaller. On a first sync (key "0"), process negotiates
 * the protocol version with processOptions before syncing, and after a status of "1" it posts
 * device settings with processSettings. processAction creates, updates or deletes one folder, but
 * only after a non-"0" sync key is stored. I/O and response failures are caught and recorded on
 * the context as the last status code and reason, and the method then returns null or false.
 */
package org.valrimex.sync.activesync.control.handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.valrimex.inote.AccountObject;
import org.valrimex.inote.ActiveSyncClient;
import org.valrimex.library.LogClass;
import org.valrimex.library.OkHttpContext;
import org.valrimex.sync.activesync.context.ActiveSyncContext;
import org.valrimex.sync.activesync.control.ActiveSyncController;
import org.valrimex.sync.activesync.control.HttpWbxmlUtils;
import org.valrimex.sync.activesync.model.Folder;
import org.valrimex.sync.activesync.model.FolderHierachy;
import org.valrimex.sync.activesync.model.FolderSyncResponse;
import org.valrimex.sync.activesync.model.FolderType;
import org.valrimex.sync.activesync.wbxml.codepage.FolderHierachyCodePageField;
import org.valrimex.sync.activesync.wbxml.codepage.SettingsCodePage;
import org.valrimex.sync.activesync.wbxml.codepage.SettingsCodePageField;
import org.valrimex.sync.activesync.wbxml.marschal.FolderHierarchyMarshaller;
import org.valrimex.sync.wbxml.encoder.WbxmlEncoder;

/**
 * Synchronizes the folder hierarchy between the client and the server. The
 * FolderSync command is used to know the folder hierarchy on the server; it
 * also creates, updates and deletes folders on the server.
 */
public class FolderSyncHandler extends AbstractHttpHandler<FolderSyncResponse> {
	/**
	 * Key of the hierarchy sync key in the context's sync-key map, and also the command name that
	 * process sends.
	 */
	private static final String COMMAND = "FolderSync";
	/**
	 * One instance, shared by all calls and instances, that writes every request body here and
	 * parses every reply.
	 */
	private static final FolderHierarchyMarshaller MARSHALLER = new FolderHierarchyMarshaller();

	/**
	 * Posts the body from createSettingsRequest and returns true once a reply is read without an
	 * exception; the reply itself is not parsed. On failure it returns false and may leave a
	 * reason on the context, but it does not reset the status code.
	 */
	public boolean processSettings(ActiveSyncContext context) throws HandlerException {
		try {
			OkHttpContext post = context.openConnection(createRequestURL(context, "Settings", 17));
			populateHeaders(context, post);
			HttpWbxmlUtils.postData(post, createSettingsRequest(context), null);
			try {

				HttpWbxmlUtils.getResponse(post);
				// The connection is closed here and in the catch below, not in a finally block.
				post.close();
				return true;
			} catch (Exception e) {
				LogClass.d(getClass(), OkHttpContext.getConnectionErrorResponse(post), e);
				// Interrupted I/O (e.g. a timeout) leaves the status reason unset
				if (ExceptionUtils.indexOfType(e, InterruptedIOException.class) == -1) {
					context.setLastStatusReason(post.getResponseCode() + " " + post.getResponseMessage());
				}
				post.close();
			}
		} catch (IOException ioe) {
			LogClass.d(getClass(), null, ioe);
			// Interrupted I/O (e.g. a timeout) leaves the status reason unset
			if (ExceptionUtils.indexOfType(ioe, InterruptedIOException.class) == -1) {
				context.setLastStatusReason(ioe.getMessage());
			}
		}
		return false;
	}

	/**
	 * Do an options request and select the protocol version.
	 * 
	 * @param context
	 * @throws HandlerException
	 */
	public void processOptions(ActiveSyncContext context) throws HandlerException {
		// Default version, kept when the server sends no version header, when the options query
		// fails, or when the offered version is not below 14.1.
		String okVersionString = "14.0";
		// Set before any connection opens, so the attribute holds a version even if openConnection
		// throws.
		context.setAttribute("ACTIVESYNC_PROTOCOL_VERSION", okVersionString);
		try {
			boolean raw = true;
			// First, try a raw options query.
			OkHttpContext options = context.openConnection(createOptionsRequestURL(context, raw));
			populateOptionsHeaders(context, options);
			try {
				HttpWbxmlUtils.getResponse(options);
			} catch (Exception e) {
				// On error, retry with a non-raw options query.
				LogClass.d(getClass(), OkHttpContext.getConnectionErrorResponse(options), e);
				options.close();
				raw = false;
				options = context.openConnection(createOptionsRequestURL(context, raw));
				populateOptionsHeaders(context, options);
			}
			try {
				// A raw query that succeeded has already been read; only the non-raw fallback
				// connection still needs its response fetched here.
				if (!raw) {
					HttpWbxmlUtils.getResponse(options);
				}
				LogClass.d(getClass(),
						"MS-AS-ProtocolVersions: " + options.getHeaderField("MS-ASProtocolVersions")
								+ "\nMS-AS-ProtocolCommands: " + options.getHeaderField("MS-ASProtocolCommands"));
				String chosenVersionString = null;
				String serverVersions = options.getHeaderField("MS-ASProtocolVersions");
				if (serverVersions != null) {
					// Use the highest version offered by the server if it is
					// below 14.1, otherwise keep 14.0
					String[] versions = serverVersions.split(",");
					if (versions.length > 0) {
						// Takes the last comma-separated entry: for the header "2.5,12.0,12.1",
						// "12.1" is compared with "14.1" and, when below it, replaces "14.0".
						chosenVersionString = versions[versions.length - 1];

						boolean belowPluginVersion;
						try {
							belowPluginVersion = ActiveSyncContext.isBelowVersion(chosenVersionString, "14.1");
						} catch (Throwable t) {
							// the server's version is kept if the comparison fails
							okVersionString = chosenVersionString;
							throw t;
						}
						if (belowPluginVersion) {
							okVersionString = chosenVersionString;
						}
					}
				}
			} catch (Exception e) {
				LogClass.d(getClass(), OkHttpContext.getConnectionErrorResponse(options), e);
				// Interrupted I/O (e.g. a timeout) leaves the status reason unset
				if (ExceptionUtils.indexOfType(e, InterruptedIOException.class) == -1) {
					context.setLastStatusReason(options.getResponseCode() + " " + options.getResponseMessage());
				}
			} finally {
				options.close();
				// Runs whether the block above succeeded or failed, so setVersion sees the final
				// okVersionString; the attribute has to be stored before setVersion is called.
				context.setAttribute("ACTIVESYNC_PROTOCOL_VERSION", okVersionString);
				context.setVersion();
				LogClass.d(getClass(), "Selecting MS-ASProtocolVersion: " + okVersionString);
			}
		} catch (IOException ioe) {
			LogClass.d(getClass(), null, ioe);
			// Interrupted I/O (e.g. a timeout) leaves the status reason unset
			if (ExceptionUtils.indexOfType(ioe, InterruptedIOException.class) == -1) {
				context.setLastStatusReason(ioe.getMessage());
			}
		}
	}

	@Override
	public FolderSyncResponse process(ActiveSyncContext context) throws HandlerException {
		// Clears the results of an earlier call so that stale values are not reported for this
		// one.
		context.setLastStatusCode(-1);
		context.setLastStatusReason(null);
		String syncKey = context.getSyncKeys().get(COMMAND);
		// With no stored key the request is sent with "0", which marks it as a first sync below.
		if (syncKey == null) {
			syncKey = "0";
		}

		boolean firstSync = syncKey.equals("0");

		try {
			// Negotiate the protocol version on the first sync.
			if (firstSync) {
				processOptions(context);
			}
			OkHttpContext post = context.openConnection(createRequestURL(context, COMMAND, 9));
			try {
				populateHeaders(context, post);
				HttpWbxmlUtils.postData(post, createRequest(syncKey), null);
				try {
					FolderSyncResponse response = unmarshal(HttpWbxmlUtils.getResponse(post));
					context.setLastStatusCode(post.getResponseCode());
					// After a successful first connect
					// download the settings from the server.
					if (response.getStatus().equals("1") && firstSync
							&& !context.isOldVersion()) {
						// The boolean result is ignored, so a failed settings post does not change
						// the returned response.
						processSettings(context);
					}

					return response;
				} catch (Exception e) {
					// check for redirect
					if (post.getResponseCode() == ActiveSyncController.HTTP_REDIRECT_REQUIRED) {
						context.setServerRedirect(post.getHeaderField("X-MS-Location"));
						try {
							// A failure while reading cookies is swallowed, so the redirect
							// location set above is still kept.
							context.setCookies(post.response.headers("Set-Cookie"));
						} catch (Exception ex) {
						}
					}
					context.setLastStatusCode(post.getResponseCode());
					LogClass.d(getClass(), OkHttpContext.getConnectionErrorResponse(post), e);
					// Interrupted I/O (e.g. a timeout) leaves the status reason
					// unset
					if (ExceptionUtils.indexOfType(e, InterruptedIOException.class) == -1) {
						context.setLastStatusReason(post.getResponseCode() + " " + post.getResponseMessage());
					}

				}
			} finally {
				post.close();
			}

		} catch (IOException ioe) {
			LogClass.d(getClass(), null, ioe);
			// Interrupted I/O (e.g. a timeout) leaves the status reason unset
			if (ExceptionUtils.indexOfType(ioe, InterruptedIOException.class) == -1) {
				context.setLastStatusReason(ioe.getMessage());
			}
		}

		// Reached after any caught failure, including a redirect, so callers must check for null.
		return null;
	}

	/**
	 * Returns true when the server answers status "1" or "3", or when no request is needed.
	 * Returns false before any hierarchy sync (key "0"), on a failed request, or on any other
	 * status.
	 */
	public boolean processAction(ActiveSyncContext context, AccountObject account) throws HandlerException {
		context.setLastStatusCode(-1);
		context.setLastStatusReason(null);
		String syncKey = context.getSyncKeys().get(COMMAND);
		if (syncKey == null) {
			syncKey = "0";
		}

		if (syncKey.equals("0")) {
			return false;
		}

		try {
			String command;
			int commandCode;
			// ACTION_DELETE deletes and ACTION_UPDATE updates; any other value creates.
			if (account.action == AccountObject.ACTION_DELETE) {
				command = "FolderDelete";
				commandCode = 11;
			} else {
				command = "FolderCreate";
				commandCode = 10;
			}

			if (account.action == AccountObject.ACTION_UPDATE) {
				command = "FolderUpdate";
				commandCode = 12;
			}

			// Update and delete address the folder by the server id in sync1; without one nothing
			// is sent and true is returned.
			if (!command.equals("FolderCreate") && account.sync1 == null) {
				return true;
			}

			FolderType folderType = ActiveSyncClient.getCalendarFolderType(account);

			// Folders of the default notes or tasks type are never sent, and the method reports
			// success.
			if (folderType != null
					&& (FolderType.DEFAULT_NOTES.equals(folderType) || FolderType.DEFAULT_TASKS.equals(folderType))) {
				return true;
			}

			OkHttpContext post = context.openConnection(createRequestURL(context, command, commandCode));
			try {
				populateHeaders(context, post);
				HttpWbxmlUtils.postData(post, createActionRequest(syncKey, account, command), null);
				try {
					FolderSyncResponse response = unmarshal(HttpWbxmlUtils.getResponse(post));
					context.setLastStatusCode(post.getResponseCode());
					if (response != null
							&& ("1".equals(response.getStatus()) || "3".equals(response.getStatus()))) {
						// Update the synckey
						String newSyncKey = response.getSyncKey();
						if (newSyncKey != null) {
							// Stored so that the next request carries the key the server just
							// issued.
							context.getSyncKeys().put(COMMAND, newSyncKey);
						}
						if (command.equals("FolderCreate")) {
							// The new folder's server id goes into sync1, which later update and
							// delete requests read.
							account.sync1 = response.getServerId();
						}
						return true;
					}

				} catch (Exception e) {
					context.setLastStatusCode(post.getResponseCode());
					LogClass.d(getClass(), OkHttpContext.getConnectionErrorResponse(post), e);
					// Interrupted I/O (e.g. a timeout) leaves the status reason
					// unset
					if (ExceptionUtils.indexOfType(e, InterruptedIOException.class) == -1) {
						context.setLastStatusReason(post.getResponseCode() + " " + post.getResponseMessage());
					}
				}

			} finally {
				post.close();
			}

		} catch (IOException ioe) {
			LogClass.d(getClass(), null, ioe);
			// Interrupted I/O (e.g. a timeout) leaves the status reason unset
			if (ExceptionUtils.indexOfType(ioe, InterruptedIOException.class) == -1) {
				context.setLastStatusReason(ioe.getMessage());
			}
		}
		return false;
	}

	/**
	 * Builds a FolderSync body that carries only the sync key. The preamble must be written before
	 * the marshaller adds elements.
	 */
	private byte[] createRequest(String syncKey) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		WbxmlEncoder.writePreamble(buffer);
		FolderHierachy request = new FolderHierachy();
		request.setSyncKey(syncKey);

		MARSHALLER.marshal(buffer, request);
		return buffer.toByteArray();
	}

	/**
	 * Fills only the folder fields each command needs: the server id for delete; parent id, name
	 * and folder type for create; server id, parent id and name for update.
	 */
	private byte[] createActionRequest(String syncKey, AccountObject account, String cmd) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		WbxmlEncoder.writePreamble(buffer);
		Folder folder = new Folder();
		FolderHierachyCodePageField command = null;
		if (cmd.equals("FolderDelete")) {
			command = FolderHierachyCodePageField.FolderDelete;
			folder.setServerId(account.sync1);
		}
		if (cmd.equals("FolderCreate")) {
			command = FolderHierachyCodePageField.FolderCreate;
			folder.setParentId(account.sync3);
			folder.setDisplayName(account.name);
			folder.setType(ActiveSyncClient.getCalendarFolderType(account));
		}

		if (cmd.equals("FolderUpdate")) {
			command = FolderHierachyCodePageField.FolderUpdate;
			folder.setServerId(account.sync1);
			folder.setParentId(account.sync3);
			folder.setDisplayName(account.name);
		}
		// command stays null for any other cmd value; processAction only passes the three names
		// tested above.
		MARSHALLER.marshalAction(buffer, command, folder, syncKey);
		return buffer.toByteArray();
	}

	/**
	 * Copies the parsed hierarchy into a response, mapping updated folders to changed and deleted
	 * folders to removed.
	 */
	private FolderSyncResponse unmarshal(InputStream inputStream) throws IOException {
		FolderSyncResponse response = new FolderSyncResponse();
		FolderHierachy output = MARSHALLER.unmarshal(inputStream);
		response.setStatus(output.getStatus());
		response.setSyncKey(output.getSyncKey());
		response.setServerId(output.getServerId());
		response.getAdded().addAll(output.getAdded());
		response.getChanged().addAll(output.getUpdated());
		response.getRemoved().addAll(output.getDeleted());
		return response;
	}

	/**
	 * Builds a Settings request that asks for user information and sets device information, using
	 * the OS_NAME and APP_NAME attributes read from the context.
	 */
	private byte[] createSettingsRequest(ActiveSyncContext context) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		WbxmlEncoder.writePreamble(buffer);

		WbxmlEncoder.switchCodePage(buffer, new SettingsCodePage());
		WbxmlEncoder.pushElement(buffer, SettingsCodePageField.Settings, true);
		WbxmlEncoder.pushElement(buffer, SettingsCodePageField.UserInformation, true);
		WbxmlEncoder.pushElement(buffer, SettingsCodePageField.Get, false);
		WbxmlEncoder.popElement(buffer); // Get
		WbxmlEncoder.pushElement(buffer, SettingsCodePageField.DeviceInformation, true);
		WbxmlEncoder.pushElement(buffer, SettingsCodePageField.Set, true);
		WbxmlEncoder.pushElement(buffer, SettingsCodePageField.Model, "Android");
		WbxmlEncoder.pushElement(buffer, SettingsCodePageField.OS, context.getAttribute("OS_NAME"));
		WbxmlEncoder.pushElement(buffer, SettingsCodePageField.OSLanguage, "English");
		WbxmlEncoder.pushElement(buffer, SettingsCodePageField.FriendlyName,
				context.getAttribute("APP_NAME"));
		WbxmlEncoder.pushElement(buffer, SettingsCodePageField.IMEI, "000000000000000");
		String phoneNumber = context.getPhoneNumber();
		// The phone number and the outbound SMS flag are sent as a pair: "1" with a known number,
		// "0" with the fixed number below.
		if (phoneNumber != null) {
			WbxmlEncoder.pushElement(buffer, SettingsCodePageField.PhoneNumber, phoneNumber);
			WbxmlEncoder.pushElement(buffer, SettingsCodePageField.EnableOutboundSMS, "1");
		} else {
			// no phone number known: send a placeholder number
			WbxmlEncoder.pushElement(buffer, SettingsCodePageField.PhoneNumber, "15555215554");
			WbxmlEncoder.pushElement(buffer, SettingsCodePageField.EnableOutboundSMS, "0");
		}
		WbxmlEncoder.popElement(buffer); // Set
		WbxmlEncoder.popElement(buffer); // DeviceInformation
		WbxmlEncoder.popElement(buffer); // Settings

		return buffer.toByteArray();
	}
}
