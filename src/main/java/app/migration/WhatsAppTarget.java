/*
 * Holds the fixed identity of the target app: a package name, an activity name and two accepted
 * certificate hashes that MigrationProvider compares against. It also translates numeric result
 * codes into ids taken from StringIds.
 */
package app.migration;

import app.core.StringIds;

public class WhatsAppTarget
{
    private String packageName;
    private String activityName;
    private String signatureHash;
    private String fallbackSignatureHash;

    /**
     * The stored hashes are lowercase hex of the same form toHex produces, so a plain equals
     * comparison in MigrationProvider is enough.
     */
    public WhatsAppTarget()
    {
        this.packageName = "com.whatsapp";
        this.activityName = "net.whatsapp.WhatsApp";
        this.signatureHash = "3987d043d10aefaf5a8710b3671418fe57e0e19b653c9df82558feb5ffce5d44";
        this.fallbackSignatureHash = "1c422be72cb7797775ca79b94ae7816fedcbb0ea7d684602973b91357c49cc57";
    }

    public String getActivityName()
    {
        return this.activityName;
    }

    /**
     * Codes 0, 101, 103 and 105 each map to their own StringIds entry, and any other value, for
     * example 104 or -1, maps to primaryCodeOther. The parameter is reused as the returned value.
     */
    public int mapPrimaryCode(int code)
    {
        switch (code){
            case 0:
                code = StringIds.primaryCodeZero;
                break;
            case 101:
                code = StringIds.primaryCode101;
                break;
            case 103:
                code = StringIds.primaryCode103;
                break;
            case 105:
                code = StringIds.primaryCode105;
                break;
            default:
                code = StringIds.primaryCodeOther;
                break;
        }
        return code;
    }

    /**
     * Takes the same code set as mapPrimaryCode but selects the secondary ids, so one code can be
     * looked up in both.
     */
    public int mapSecondaryCode(int code)
    {
        switch (code){
            case 0:
                code = StringIds.secondaryCodeZero;
                break;
            case 101:
                code = StringIds.secondaryCode101;
                break;
            case 103:
                code = StringIds.secondaryCode103;
                break;
            case 105:
                code = StringIds.secondaryCode105;
                break;
            default:
                code = StringIds.secondaryCodeOther;
                break;
        }
        return code;
    }

    public String getPackageName()
    {
        return this.packageName;
    }

    public String getSignatureHash()
    {
        return this.signatureHash;
    }

    /**
     * The hash of the package's other accepted signing certificate.
     */
    public String getFallbackSignatureHash()
    {
        return this.fallbackSignatureHash;
    }
}
