package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePageField;

/**
 * org.valrimex.sync.activesync.wbxml.codepage.ProvisionCodePageField
 * <p>
 * ActiveSync Provision Code Page
 */
public enum ProvisionCodePageField implements CodePageField  {
    /**
     * This element's name equals NAMESPACE_NAME, so getFieldName and getNameSpace both return
     * "Provision". Only the accessor used tells element from page.
     */
    Provision(0x5),

    /**
     * Tokens on this page run one by one from 0x05 to 0x3A in declaration order. A new element
     * would take 0x3B, and 0x3F is the last tag token WBXML allows on a page.
     */
    Policies(0x6),

    Policy(0x7),

    PolicyType(0x8),

    PolicyKey(0x9),

    Data(0xA),

    Status(0xB),

    RemoteWipe(0xC),

    EASProvisionDoc(0xD),

    DevicePasswordEnabled(0xE),

    AlphanumericDevicePasswordRequired(0xF),

    DeviceEncryptionEnabled(0x10),

    PasswordRecoveryEnabled(0x11),

    DocumentBrowseEnabled(0x12),

    AttachmentsEnabled(0x13),

    MinDevicePasswordLength(0x14),

    MaxInactivityTimeDeviceLock(0x15),

    MaxDevicePasswordFailedAttempts(0x16),

    MaxAttachmentSize(0x17),

    AllowSimpleDevicePassword(0x18),

    DevicePasswordExpiration(0x19),

    DevicePasswordHistory(0x1A),

    /**
     * Policy settings: 1 = storage cards are allowed; 0 = storage cards are not allowed.
     */
    AllowStorageCard(0x1B),

    /**
     * Policy settings: 1 = indicates that the device camera is enabled; 0 = indicates that the device camera is disabled
     */
    AllowCamera(0x1C),

    /**
     * 1 = indicates that device encryption is required; 0 = indicates that device encryption is not required.
     */
    RequireDeviceEncryption(0x1D),

    /**
     * 1 = allows the installation of applications other than applications provided with the operating system;
     * 0 = blocks the installation of applications other than applications provided with the operating system.
     */
    AllowUnsignedApplications(0x1E),

    /**
     * 1 = allows the execution and installation of unsigned installation packages;
     * 0 = blocks the execution and installation of unsigned installation packages.
     */
    AllowUnsignedInstallationPackages(0x1F),

    /**
     * The value is the minimum number of complex (alphabetical) characters required for a valid password.
     * Can not be applied if AllowSimpleDevicePassword is set to 1.
     */
    MinDevicePasswordComplexCharacters(0x20),

    /**
     * 1 = allows the device to connect to 802.11 (Wi-Fi) networks; 0 = blocks the device from connecting to 802.11 networks.
     */
    AllowWiFi(0x21),

    /**
     * 1 = allows SMS and MMS messaging on the mobile device; 0 = blocks SMS and MMS messaging on the mobile device.
     */
    AllowTextMessaging(0x22),

    /**
     * 1 = allows POP3 or IMAP4 accounts; 0 = blocks POP3 or IMAP4 accounts.
     */
    AllowPOPIMAPEmail(0x23),

    /**
     * 2 = Bluetooth enabled;
     * 1 = Bluetooth can be enabled, but the device must be visible to other Bluetooth devices;
     * 0 = Bluetooth is disabled, and the device cannot enable it.
     */
    AllowBluetooth(0x24),

    /**
     * 1 = allows infrared connections; 0 = blocks infrared connections.
     */
    AllowIrDA(0x25),

    /**
     * 1 = logging off the service and synchronizing to the service is required before being able to synchronize while roaming;
     * 0 = automatic synchronization and interaction with the service can proceed while roaming.
     */
    RequireManualSyncWhenRoaming(0x26),

    /**
     * 1 = allows the user to synchronize the device with a desktop computer; 0 = blocks the user from synchronizing the device with a desktop computer.
     */
    AllowDesktopSync(0x27),

    /**
     * Possible values: 0,1,2,3,4,5,6,7
     */
    MaxCalendarAgeFilter(0x28),

    /**
     * 1 = email in HTML format is allowed; 0 = email is accepted in plain text format only.
     */
    AllowHTMLEmail(0x29),

    /**
     * Possible values: 0,1,2,3,4,5
     */
    MaxEmailAgeFilter(0x2A),

    /**
     * -1 = No truncation;
     * 0, 1, 2, 3, 4, 5, 6, 7, and 8 are valid.
     */
    MaxEmailBodyTruncationSize(0x2B),

    /**
     * -1 = No truncation;
     * 0, 1, 2, 3, 4, 5, 6, 7, and 8 are valid.
     */
    MaxEmailHTMLBodyTruncationSize(0x2C),

    /**
     * 1 = messages must be signed with S/MIME before they can be sent;
     * 0 = messages do not need to be signed with S/MIME before they can be sent.
     */
    RequireSignedSMIMEMessages(0x2D),

    /**
     * 1 = messages must be encrypted with S/MIME before they can be sent;
     * 0 = messages do not need to be encrypted with S/MIME before they can be sent.
     */
    RequireEncryptedSMIMEMessages(0x2E),

    /**
     * "SHA1" or "MD5". The server accepts the specified algorithm and all stronger ones.
     */
    RequireSignedSMIMEAlgorithm(0x2F),

    /**
     * "3DES", "DES", "RC2128bit", "RC264bit", or "RC240bit". The server accepts the specified algorithm and all stronger ones.
     */
    RequireEncryptionSMIMEAlgorithm(0x30),

    /**
     * If set to True, MUST also support setting the algorithm based on negotiation with the recipient.
     */
    AllowSMIMEEncryptionAlgorithmNegotiation(0x31),

    /**
     * 1 = user certificates can be used with certificates that are not issued by a certification authority (CA);
     * 0 = user certificates must be issued by a CA.
     */
    AllowSMIMESoftCerts(0x32),

    /**
     * 1 = allow the use of the Internet browser; 0 = do not allow the use of the Internet browser.
     */
    AllowBrowser(0x33),

    /**
     * 1 = allows the user to use a personal email account for business use;
     * 0 = blocks the user from using a personal email account for business use.
     */
    AllowConsumerEmail(0x34),

    /**
     * 1 = allows the use of Remote Desktop from the device; 0 = does not allow the use of Remote Desktop from the device.
     */
    AllowRemoteDesktop(0x35),

    /**
     * 1 = allows Internet sharing from the device; 0 = does not allow Internet sharing from the device.
     */
    AllowInternetSharing(0x36),

    /**
     * A list of in-ROM applications that are not approved.
     */
    UnapprovedInROMApplicationList(0x37),

    /**
     * The name of an application.
     */
    ApplicationName(0x38),

    /**
     * A list of approved applications.
     */
    ApprovedApplicationList(0x39),

    /**
     * Contains a 40-character SHA1 hash (in hexadecimal format) of the application.
     */
    Hash(0x3A);

    /**
     * Code page 14, written as 0x0E after SWITCH_PAGE. As a compile-time constant it is readable
     * while the constants register themselves.
     */
    public static final int NAMESPACE_IDX = 0xE;
    public static final String NAMESPACE_NAME = "Provision";
    private final int idx;

    ProvisionCodePageField(final int theIndex) {
        idx = theIndex;
        // Registration happens only as part of initializing this enum class, once per constant, 54
        // in all.
        ActiveSyncCodePageLookup.add(this);
    }

    @Override
    public int getToken() {
        // Explicit token rather than ordinal(), so Hash stays 0x3A if constants move. With the
        // content bit set it is sent as 0x3A | 0x40 = 0x7A.
        return idx;
    }

    @Override
    public String getFieldName() {
        // Element names are the constant names exactly as spelled, casing included, as in
        // AllowIrDA or EASProvisionDoc. Renaming a constant changes the element name written and
        // matched.
        return name();
    }

    @Override
    public String getNameSpace() {
        return NAMESPACE_NAME;
    }

    @Override
    public int getNameSpaceIndex() {
        return NAMESPACE_IDX;
    }
}
