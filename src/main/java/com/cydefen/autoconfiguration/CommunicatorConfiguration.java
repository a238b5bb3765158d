/*
 * Holds one set of communicator settings as plain fields with getters and setters. Feature
 * switches are booleans, and every other value, including ports, timers, numbers and addresses, is
 * a string. No string is parsed or checked, with one exception: the default call classification
 * maps the words ADMIN, BUSINESS and PERSONAL to "2", "0" and "1". The fields have package
 * visibility, so classes in this package can write them directly without going through the
 * setters. A new instance starts with the defaults declared below, and these stand until something
 * replaces them.
 */
package com.cydefen.autoconfiguration;

import android.text.TextUtils;

public class CommunicatorConfiguration {

    /**
     * Every boolean defaults to false except four that start true: enableCorpDir,
     * incomingCallNotification, allowDialerIntegration and allowClassification.
     */
    boolean dataDial = false;
    boolean twoStage = false;
    boolean reportLocation = false;
    boolean canVoIP = false;
    boolean canVoIPoverCellular = false;
    /**
     * Starts true, so readers see this feature as on until a setter turns it off.
     */
    boolean enableCorpDir = true;
    boolean enableMobileAssistant = false;
    boolean transferSupported = false;
    boolean conferenceSupported = false;
    boolean handoffSupported = false;
    /**
     * Separate from callMovePullSupported and callMovePushSupported further down. No setter keeps
     * these three flags consistent with each other.
     */
    boolean callMoveSupported = false;
    boolean hasMobileUC = false;
    boolean enterpriseVoicemail = false;
    boolean enableMessaging = false;

    boolean enableDialer = false;
    boolean enableOpus = false;
    boolean alwaysReplacePlus = false;

    boolean businessOnly = false;
    boolean multiLine = false;
    /**
     * Starts true, unlike the flags around it.
     */
    boolean incomingCallNotification = true;
    /**
     * Has the same name as its getter. setDemoActive assigns it without "this." because that
     * parameter is called demoActive.
     */
    boolean isDemoActive = false;
    /**
     * Independent of tlsPort. Enabling it does not change the stored port, which defaults to
     * "5061".
     */
    boolean enableTLS = false;
    boolean allowQuit = false;
    boolean callCenterSupported = false;
    boolean rdsSimulatorSupported = false;
    boolean enableSalesforce = false;
    boolean enableDynamics = false;
    boolean hasForcedTrunking = false;
    boolean callMovePullSupported = false;
    boolean callMovePushSupported = false;
    boolean showBusinessCallsOnly = false;
    /**
     * This flag and the next both start true.
     */
    boolean allowDialerIntegration = true;
    boolean allowClassification = true;
    boolean salesforceAllowCallRecordDelete = false;

    /**
     * String fields start non-null so that getters return a value before any setter runs. Setters
     * store whatever they receive, including null.
     */
    String twostagenumber = "";
    /**
     * Returned by getStatusMsg until a setter replaces it.
     */
    String statusMsg = "Not Authorized";
    String callHandOffNumber = "";
    String personalOverrideCode = "";
    String businessOverrideCode = "";
    String callMoveCode = "";
    String corpDirServer = "";
    String mobileAssistantServer = "";
    String abrazoServerSipAddress = "";
    String domain = "";
    String voicemail = "";
    String advancedKey = "";
    String accountType = "";
    String supportEmail = "";
    String licenseDomain = "";
    String mobileNumber = "";
    String enterpriseNumber = "";
    String displayName = "";
    String serverVersion = "";
    String businessLineLabel = "";
    String maxCalls = "";
    String abrazoServerInternalAddress = "";
    String internationalPrefix = "";
    /**
     * Timer values are numbers kept as text, so callers must parse them. This class enforces no
     * relation between the min, max and default values of a timer.
     */
    String disableUserRestrictionTimer = "60";
    String emergencyCallBackTimer = "2";
    String tlsPort = "5061";
    /**
     * Starts empty, like rtpStartPort, whereas tlsPort has a default.
     */
    String httpsRaPort = "";
    /**
     * Holds "0", "1" or "2" after normalisation by the classification getter or setter. The
     * default "0" is the same code that BUSINESS maps to.
     */
    String defaultCallClassification = "0";
    String minEarlyCarrierVmDetectTimer = "0";
    String maxEarlyCarrierVmDetectTimer = "7";
    String defaultEarlyCarrierVmDetectTimer = "0";
    String minMobileTermRingTimer = "5";
    String maxMobileTermRingTimer = "40";
    String defaultMobileTermRingTimer = "0";
    String rtpStartPort = "";
    /**
     * An option name stored as plain text and returned unchanged by getSrtpOption.
     */
    String srtpOption = "DISABLE_SRTP";


    /**
     * Each accessor pair below simply reads or replaces its field without validation, except the
     * default call classification pair.
     */
    public String getRtpStartPort() {
        return rtpStartPort;
    }

    public void setRtpStartPort(String rtpStartPort) {
        this.rtpStartPort = rtpStartPort;
    }

    public boolean isDataDial() {
        return dataDial;
    }

    public void setDataDial(boolean dataDial) {
        this.dataDial = dataDial;
    }

    /**
     * Nothing here ties this flag to twostagenumber. Either can be set while the other is left at
     * its default.
     */
    public boolean isTwoStage() {
        return twoStage;
    }

    public void setTwoStage(boolean twoStage) {
        this.twoStage = twoStage;
    }

    public boolean isReportLocation() {
        return reportLocation;
    }

    public void setReportLocation(boolean reportLocation) {
        this.reportLocation = reportLocation;
    }

    public boolean isCanVoIP() {
        return canVoIP;
    }

    public void setCanVoIP(boolean canVoIP) {
        this.canVoIP = canVoIP;
    }

    public boolean isCanVoIPoverCellular() {
        return canVoIPoverCellular;
    }

    public void setCanVoIPoverCellular(boolean canVoIPoverCellular) {
        this.canVoIPoverCellular = canVoIPoverCellular;
    }

    public boolean isEnableCorpDir() {
        return enableCorpDir;
    }

    public void setEnableCorpDir(boolean enableCorpDir) {
        this.enableCorpDir = enableCorpDir;
    }

    public boolean isEnableMobileAssistant() {
        return enableMobileAssistant;
    }

    public void setEnableMobileAssistant(boolean enableMobileAssistant) {
        this.enableMobileAssistant = enableMobileAssistant;
    }

    public boolean isTransferSupported() {
        return transferSupported;
    }

    public void setTransferSupported(boolean transferSupported) {
        this.transferSupported = transferSupported;
    }

    public boolean isConferenceSupported() {
        return conferenceSupported;
    }

    public void setConferenceSupported(boolean conferenceSupported) {
        this.conferenceSupported = conferenceSupported;
    }

    public boolean isHandoffSupported() {
        return handoffSupported;
    }

    public void setHandoffSupported(boolean handoffSupported) {
        this.handoffSupported = handoffSupported;
    }

    public boolean isCallMoveSupported() {
        return callMoveSupported;
    }

    public void setCallMoveSupported(boolean callMoveSupported) {
        this.callMoveSupported = callMoveSupported;
    }

    public boolean isHasMobileUC() {
        return hasMobileUC;
    }

    public void setHasMobileUC(boolean hasMobileUC) {
        this.hasMobileUC = hasMobileUC;
    }

    public boolean isEnterpriseVoicemail() {
        return enterpriseVoicemail;
    }

    public void setEnterpriseVoicemail(boolean enterpriseVoicemail) {
        this.enterpriseVoicemail = enterpriseVoicemail;
    }

    public boolean isEnableMessaging() {
        return enableMessaging;
    }

    public void setEnableMessaging(boolean enableMessaging) {
        this.enableMessaging = enableMessaging;
    }

    public boolean isEnableDialer() {
        return enableDialer;
    }

    public void setEnableDialer(boolean enableDialer) {
        this.enableDialer = enableDialer;
    }

    public boolean isEnableOpus() {
        return enableOpus;
    }

    /**
     * The parameter name differs from the field; the value is stored into enableOpus.
     */
    public void setEnableOpus(boolean opusEnabled) {
        this.enableOpus = opusEnabled;
    }

    public boolean isAlwaysReplacePlus() {
        return alwaysReplacePlus;
    }

    public void setAlwaysReplacePlus(boolean alwaysReplacePlus) {
        this.alwaysReplacePlus = alwaysReplacePlus;
    }

    public boolean isSalesforceAllowCallRecordDelete() {
        return salesforceAllowCallRecordDelete;
    }

    public void setSalesforceAllowCallRecordDelete(boolean salesforceAllowCallRecordDelete) {
        this.salesforceAllowCallRecordDelete = salesforceAllowCallRecordDelete;
    }

    public boolean isBusinessOnly() {
        return businessOnly;
    }

    public void setBusinessOnly(boolean businessOnly) {
        this.businessOnly = businessOnly;
    }

    public boolean isMultiLine() {
        return multiLine;
    }

    public void setMultiLine(boolean multiLine) {
        this.multiLine = multiLine;
    }

    public boolean isIncomingCallNotification() {
        return incomingCallNotification;
    }

    public void setIncomingCallNotification(boolean incomingCallNotification) {
        this.incomingCallNotification = incomingCallNotification;
    }

    public boolean isDemoActive() {
        return isDemoActive;
    }

    /**
     * Writes the isDemoActive field that isDemoActive() returns.
     */
    public void setDemoActive(boolean demoActive) {
        isDemoActive = demoActive;
    }

    public boolean isEnableTLS() {
        return enableTLS;
    }

    public void setEnableTLS(boolean enableTLS) {
        this.enableTLS = enableTLS;
    }

    public boolean isCallCenterSupported() {
        return callCenterSupported;
    }

    public void setCallCenterSupported(boolean callCenterSupported) {
        this.callCenterSupported = callCenterSupported;
    }

    public boolean isRdsSimulatorSupported() {
        return rdsSimulatorSupported;
    }

    public void setRdsSimulatorSupported(boolean rdsSimulatorSupported) {
        this.rdsSimulatorSupported = rdsSimulatorSupported;
    }

    public boolean isEnableSalesforce() {
        return enableSalesforce;
    }

    public void setEnableSalesforce(boolean enableSalesforce) {
        this.enableSalesforce = enableSalesforce;
    }

    public boolean isEnableDynamics() {
        return enableDynamics;
    }

    public void setEnableDynamics(boolean enableDynamics) {
        this.enableDynamics = enableDynamics;
    }

    public boolean isHasForcedTrunking() {
        return hasForcedTrunking;
    }

    public void setHasForcedTrunking(boolean hasForcedTrunking) {
        this.hasForcedTrunking = hasForcedTrunking;
    }

    public boolean isCallMovePullSupported() {
        return callMovePullSupported;
    }

    public void setCallMovePullSupported(boolean callMovePullSupported) {
        this.callMovePullSupported = callMovePullSupported;
    }

    public boolean isCallMovePushSupported() {
        return callMovePushSupported;
    }

    public void setCallMovePushSupported(boolean callMovePushSupported) {
        this.callMovePushSupported = callMovePushSupported;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    /**
     * The accessor keeps the field's all-lowercase spelling.
     */
    public String getTwostagenumber() {
        return twostagenumber;
    }

    public void setTwostagenumber(String twostagenumber) {
        this.twostagenumber = twostagenumber;
    }

    public String getCallHandOffNumber() {
        return callHandOffNumber;
    }

    public void setCallHandOffNumber(String callHandOffNumber) {
        this.callHandOffNumber = callHandOffNumber;
    }

    public String getPersonalOverrideCode() {
        return personalOverrideCode;
    }

    public void setPersonalOverrideCode(String personalOverrideCode) {
        this.personalOverrideCode = personalOverrideCode;
    }

    public String getBusinessOverrideCode() {
        return businessOverrideCode;
    }

    public void setBusinessOverrideCode(String businessOverrideCode) {
        this.businessOverrideCode = businessOverrideCode;
    }

    public String getCallMoveCode() {
        return callMoveCode;
    }

    public void setCallMoveCode(String callMoveCode) {
        this.callMoveCode = callMoveCode;
    }

    public String getCorpDirServer() {
        return corpDirServer;
    }

    public void setCorpDirServer(String corpDirServer) {
        this.corpDirServer = corpDirServer;
    }

    public String getMobileAssistantServer() {
        return mobileAssistantServer;
    }

    public void setMobileAssistantServer(String mobileAssistantServer) {
        this.mobileAssistantServer = mobileAssistantServer;
    }

    public String getAbrazoServerSipAddress() {
        return abrazoServerSipAddress;
    }

    public void setAbrazoServerSipAddress(String abrazoServerSipAddress) {
        this.abrazoServerSipAddress = abrazoServerSipAddress;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getVoicemail() {
        return voicemail;
    }

    public void setVoicemail(String voicemail) {
        this.voicemail = voicemail;
    }

    public String getAdvancedKey() {
        return advancedKey;
    }

    public void setAdvancedKey(String advancedKey) {
        this.advancedKey = advancedKey;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public String getLicenseDomain() {
        return licenseDomain;
    }

    public void setLicenseDomain(String licenseDomain) {
        this.licenseDomain = licenseDomain;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getEnterpriseNumber() {
        return enterpriseNumber;
    }

    public void setEnterpriseNumber(String enterpriseNumber) {
        this.enterpriseNumber = enterpriseNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getBusinessLineLabel() {
        return businessLineLabel;
    }

    public void setBusinessLineLabel(String businessLineLabel) {
        this.businessLineLabel = businessLineLabel;
    }

    public String getMaxCalls() {
        return maxCalls;
    }

    public void setMaxCalls(String maxCalls) {
        this.maxCalls = maxCalls;
    }

    public String getAbrazoServerInternalAddress() {
        return abrazoServerInternalAddress;
    }

    public void setAbrazoServerInternalAddress(String abrazoServerInternalAddress) {
        this.abrazoServerInternalAddress = abrazoServerInternalAddress;
    }

    public String getInternationalPrefix() {
        return internationalPrefix;
    }

    public void setInternationalPrefix(String internationalPrefix) {
        this.internationalPrefix = internationalPrefix;
    }

    /**
     * Defaults to "60".
     */
    public String getDisableUserRestrictionTimer() {
        return disableUserRestrictionTimer;
    }

    public void setDisableUserRestrictionTimer(String disableUserRestrictionTimer) {
        this.disableUserRestrictionTimer = disableUserRestrictionTimer;
    }

    /**
     * Defaults to "2".
     */
    public String getEmergencyCallBackTimer() {
        return emergencyCallBackTimer;
    }

    public void setEmergencyCallBackTimer(String emergencyCallBackTimer) {
        this.emergencyCallBackTimer = emergencyCallBackTimer;
    }

    public String getTlsPort() {
        return tlsPort;
    }

    public void setTlsPort(String tlsPort) {
        this.tlsPort = tlsPort;
    }

    /**
     * Normalises the stored value in place and returns it, matching without regard to case: ADMIN
     * becomes "2", BUSINESS "0" and PERSONAL "1". Any other non-empty text, such as "3", comes
     * back unchanged. Repeating the mapping here also covers words written straight into the
     * package-visible field, for example "Admin" assigned directly is returned as "2" and stored
     * that way.
     */
    public String getDefaultCallClassification() {
        if (!TextUtils.isEmpty(defaultCallClassification)) {
            if (defaultCallClassification.equalsIgnoreCase("ADMIN")) {
                defaultCallClassification = "2";
            } else if (defaultCallClassification.equalsIgnoreCase("BUSINESS")) {
                defaultCallClassification = "0";
            } else if (defaultCallClassification.equalsIgnoreCase("PERSONAL")) {
                defaultCallClassification = "1";
            }
        } else {
            // TextUtils.isEmpty treats null as empty, so a null field is reset to "0" here rather
            // than throwing.
            defaultCallClassification = "0";
        }
        return defaultCallClassification;
    }

    /**
     * Uses the same mapping as the getter, but any other non-empty text, even a digit, leaves the
     * current value untouched. For example, setting "personal" stores "1"; then setting "Other" or
     * "2" keeps "1". Null or empty input resets the value to "0".
     */
    public void setDefaultCallClassification(String defaultCallClassification) {
        if (!TextUtils.isEmpty(defaultCallClassification)) {
            if (defaultCallClassification.equalsIgnoreCase("ADMIN")) {
                this.defaultCallClassification = "2";
            } else if (defaultCallClassification.equalsIgnoreCase("BUSINESS")) {
                this.defaultCallClassification = "0";
            } else if (defaultCallClassification.equalsIgnoreCase("PERSONAL")) {
                this.defaultCallClassification = "1";
            }
        } else {
            this.defaultCallClassification = "0";
        }
    }

    /**
     * The early detect timers default to min "0", max "7" and default "0".
     */
    public String getMinEarlyCarrierVmDetectTimer() {
        return minEarlyCarrierVmDetectTimer;
    }

    public void setMinEarlyCarrierVmDetectTimer(String minEarlyCarrierVmDetectTimer) {
        this.minEarlyCarrierVmDetectTimer = minEarlyCarrierVmDetectTimer;
    }

    /**
     * Defaults to "0", alongside min "5" and max "40".
     */
    public String getDefaultMobileTermRingTimer() {
        return defaultMobileTermRingTimer;
    }

    public void setDefaultMobileTermRingTimer(String defaultMobileTermRingTimer) {
        this.defaultMobileTermRingTimer = defaultMobileTermRingTimer;
    }

    /**
     * The accessors for allowQuit are split around the httpsRaPort pair; both are plain accessors.
     */
    public boolean isAllowQuit() {
        return allowQuit;
    }

    /**
     * Empty until set; there is no default port.
     */
    public String getHttpsRaPort() {
        return httpsRaPort;
    }

    public void setHttpsRaPort(String httpsRaPort) {
        this.httpsRaPort = httpsRaPort;
    }

    public void setAllowQuit(boolean allowQuit) {
        this.allowQuit = allowQuit;
    }

    /**
     * Defaults to "7". Nothing keeps it at or above the min value or the default value.
     */
    public String getMaxEarlyCarrierVmDetectTimer() {
        return maxEarlyCarrierVmDetectTimer;
    }

    public void setMaxEarlyCarrierVmDetectTimer(String maxEarlyCarrierVmDetectTimer) {
        this.maxEarlyCarrierVmDetectTimer = maxEarlyCarrierVmDetectTimer;
    }

    public String getDefaultEarlyCarrierVmDetectTimer() {
        return defaultEarlyCarrierVmDetectTimer;
    }

    public void setDefaultEarlyCarrierVmDetectTimer(String defaultEarlyCarrierVmDetectTimer) {
        this.defaultEarlyCarrierVmDetectTimer = defaultEarlyCarrierVmDetectTimer;
    }

    /**
     * Defaults to "5".
     */
    public String getMinMobileTermRingTimer() {
        return minMobileTermRingTimer;
    }

    public void setMinMobileTermRingTimer(String minMobileTermRingTimer) {
        this.minMobileTermRingTimer = minMobileTermRingTimer;
    }

    public String getMaxMobileTermRingTimer() {
        return maxMobileTermRingTimer;
    }

    public void setMaxMobileTermRingTimer(String maxMobileTermRingTimer) {
        this.maxMobileTermRingTimer = maxMobileTermRingTimer;
    }

    /**
     * Returns "DISABLE_SRTP" until set. The value is never checked against a list of allowed
     * options.
     */
    public String getSrtpOption() {
        return srtpOption;
    }

    public void setSrtpOption(String srtpOption) {
        this.srtpOption = srtpOption;
    }

    /**
     * Defaults to false.
     */
    public boolean isShowBusinessCallsOnly() {
        return showBusinessCallsOnly;
    }

    public void setShowBusinessCallsOnly(boolean showBusinessCallsOnly) {
        this.showBusinessCallsOnly = showBusinessCallsOnly;
    }

    /**
     * This flag and allowClassification below both default to true, so a new instance reports them
     * as allowed until a setter passes false.
     */
    public boolean isAllowDialerIntegration() {
        return allowDialerIntegration;
    }

    public void setAllowDialerIntegration(boolean allowDialerIntegration) {
        this.allowDialerIntegration = allowDialerIntegration;
    }

    public boolean isAllowClassification() {
        return allowClassification;
    }

    public void setAllowClassification(boolean allowClassification) {
        this.allowClassification = allowClassification;
    }
}
