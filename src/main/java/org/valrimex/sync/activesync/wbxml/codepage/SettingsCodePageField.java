package org.valrimex.sync.activesync.wbxml.codepage;

import org.valrimex.sync.wbxml.CodePageField;

/**
 * <code>org.valrimex.sync.activesync.wbxml.codepage.SettingsCodePageField</code>
 * <p>
 * ActiveSync Settings Code Page
 *
 */

public enum SettingsCodePageField implements CodePageField {

    /**
     * The Settings command requests or sets client or user configuration settings on the server.
     * A Settings command request is composed of one or more request elements as follows:
     *
     * 1. The //Oof element requests or sets out of office (OOF) settings for a user's mailbox.
     *    The //Oof element contains //OofState,//StartTime,//EndTime,//OofMessage,
     *    //AppliesToInternal,//AppliesToExternalKnown, and//AppliesToExternalUnknown elements.<br>
     *
     * 2. The //DevicePassword element requests that the user's device password be reset with the specified password.
     * 3. The //DeviceInformation element request provides the client with information about itself to the server.
     * 4. The //UserInformation element request returns information about the user's e-mail addresses.
     */
    Settings(0x5),

    /**
     * Specifies the status of a Settings command request.
     */
    Status(0x6),

    /**
     * Specifies that the client requests settings data. The sub elements available depend on
     * which type of settings are being requested.
     */
    Get(0x7),

    /**
     * Specifies that the client is setting settings data. The sub elements available depend on
     * which type of settings are being set.
     */
    Set(0x8),

    /**
     * Specifies the out-of-office (OOF) settings for the user's mailbox.
     */
    Oof(0x9),

    /**
     * Specifies either an OOF state or that the client is requesting the settings of an OOF state.
     * The //OofState element can have the following values.<br>
     * 0 - OOF is disabled<br>
     * 1 - OOF is globally enabled. The scope of the OOF messages (internal or external)
     * is determined by their respective enable/disable setting<br>
     * 2 - OOF is enabled for a specific time period.<br>
     * A client sends an empty //OofState element in a //Get command request to request the OOF state.
     */
    OofState(0xA),

    /**
     * The element specifying the start time of an out-of-office (OOF) period.
     * The //StartTime element can be a value of type dateTime in ISO 8601 format.
     */
    StartTime(0xB),

    /**
     * The element specifying the end time of an out-of-office (OOF) period.
     * The //EndTime element can be a value of type dateTime in ISO 8601 format.
     */
    EndTime(0xC),

    /**
     * This //Oof child element can be repeated up to three times.
     * The //OofMessage can contain a //Enabled child element, an //AppliesToInternal child element,
     * an //AppliesToExternalKnown child element, and an //AppliesToExternalUnknown child element.
     */
    OofMessage(0xD),

    /**
     * Indicates that the enclosed //ReplyMessage is intended for the internal audience.
     */
    AppliesToInternal(0xE),

    /**
     * Indicates that the enclosed //ReplyMessage is intended for external senders that are explicitly known.
     */
    AppliesToExternalKnown(0xF),

    /**
     * Indicates that the enclosed //ReplyMessage is intended for unknown external senders.
     */
    AppliesToExternalUnknown(0x10),

    /**
     * Indicates whether the enclosing OOF message is enabled.
     */
    Enabled(0x11),

    /**
     * String that can contain the OOF reply.
     */
    ReplyMessage(0x12),

    /**
     * The format of the //ReplyMessage.
     */
    BodyType(0x13),

    /**
     * The //DevicePassword element requests that the user's device password be set to the specified password.
     */
    DevicePassword(0x14),

    /**
     * The Password child element MUST be a value that the user uses to log on to the device.
     */
    Password(0x15),

    /**
     * On input, the //DeviceInformation element requests that the server save the enclosed device information
     * in the user's mailbox. The //DeviceInformation element can contain a number of child elements to provide
     * more details about the client.<br>
     * On output, this element supports the response from the server to the client as to whether it accepted
     * or how it parsed the input.
     */
    DeviceInformation(0x16),

    /**
     * The model of the device.
     */
    Model(0x17),

    /**
     * The unique identifier of the mobile device.
     */
    IMEI(0x18),

    /**
     * User-provided name for the device.
     */
    FriendlyName(0x19),

    /**
     * Manufacturer-provided operating system running on the device.
     */
    OS(0x1A),

    /**
     * User display language.
     */
    OSLanguage(0x1B),

    /**
     * This is the phone number of the mobile device.
     */
    PhoneNumber(0x1C),

    /**
     * Returns information about the user's e-mail addresses.
     */
    UserInformation(0x1D),

    /**
     * The list of the user's SMTP addresses which can be used as the addresses of the sender of an e-mail message.
     */
    EmailAddresses(0x1E),

    /**
     * Child element of the //EmailAddresses element. Contains one of the user's SMTP addresses.
     */
    SmtpAddress(0x1F),

    /**
     * The user agent of the device.
     */
    UserAgent(0x20),

    /**
     * Indicates whether outbound SMS messages are allowed.
     */
    EnableOutboundSMS(0x21),

    /**
     * The user's mobile phone operator.
     */
    MobileOperator(0x22),

    /**
     * A read-only child element of the //Accounts element.
     * Contains a primary SMTP address which can be used as the address of the sender of an e-mail message.
     */
    PrimarySmtpAddress(0x23),

    /**
     * Returns the settings for a users accounts.
     */
    Accounts(0x24),

    /**
     * The Account element contains the properties of an account associated with the user.
     * <p>
     * The //Account element contains the //AccountId, //AccountName, //UserDisplayName, and //SendDisabled elements
     *
     */
    Account(0x25),

    /**
     * AccountId, AccountName and UserDisplayName follow Account (0x25) and take 0x26 to 0x28. They
     * are the children that the Account element holds, as documented above.
     */
    AccountId(0x26),

    /**
     * The name comes from name(), so this element is written as "AccountName", exactly as spelled.
     */
    AccountName(0x27),

    /**
     * UserDisplayName is 0x28. Its name differs from DisplayName on the Email page, which has its
     * own token 0x10.
     */
    UserDisplayName(0x28),

    /**
     * This will determine if a user is allowed to send email.
     */
    SendDisabled(0x29),

    /**
     * Requests access to the Information Rights Management (IRM) templates.
     */
    RightsManagementInformation(0x2B);

    /**
     * Settings is code page 18 (0x12), sent after SWITCH_PAGE. As a compile-time constant it needs
     * no instance to be read.
     */
    public static final int NAMESPACE_IDX = 0x12;
    public static final String NAMESPACE_NAME = "Settings";
    private final int idx;

    /**
     * Each token is passed explicitly, so no value depends on declaration order. Tokens here run
     * 0x05 to 0x29 and then 0x2B for RightsManagementInformation, which therefore does not follow
     * SendDisabled by one.
     */
    SettingsCodePageField(final int theIndex) {
        idx = theIndex;
        ActiveSyncCodePageLookup.add(this);
    }

    @Override
    public int getToken() {
        // Returned unchanged. With the content bit set, Oof (0x09) is sent as 0x49. An empty
        // OofState in a Get request has no content, so it goes out as plain 0x0A.
        return idx;
    }

    @Override
    public String getFieldName() {
        // StartTime, EndTime and Status also exist on other pages with other tokens. StartTime is
        // 0x0B here but 0x31 on the Email page, and Status is 0x06 here but 0x0B under Provision,
        // so the name alone does not identify a field.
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
