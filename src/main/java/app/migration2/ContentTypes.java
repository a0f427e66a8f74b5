/*
 * Holds one on/off flag per content type, each keyed by a MIME-style string. The flags are filled
 * from an Android Bundle or an org.json object, changed by setters, and written back out with
 * toBundle, so a Bundle can carry the whole set between components. TransferProgressTracker reads
 * the getters to decide how many transfer tasks to expect, and getAudioSupported also depends on
 * the running platform release.
 */
package app.migration2;

import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Set of supported MIME content types.
 */
public class ContentTypes {
    /**
     * Every flag starts false, so a type counts as supported only when an input or a setter turns
     * it on.
     */
    private boolean account = false;
    private boolean message = false;
    private boolean bookmark = false;
    private boolean vcard = false;
    private boolean callHistory = false;
    private boolean calendar = false;
    private boolean image = false;
    private boolean video = false;
    private boolean audio = false;
    private boolean accessibility = false;
    private boolean display = false;
    private boolean application = false;
    private boolean octetStream = false;
    private boolean container = false;
    /**
     * clockSync has no key in either constructor or in toBundle. It changes only through
     * setClockSync and does not survive a Bundle round trip.
     */
    private boolean clockSync = false;
    private boolean whatsapp = false;
    private boolean multipart = false;
    private boolean diagnostics = false;
    private boolean performance = false;
    private boolean sim = false;

    public ContentTypes() {}

    /**
     * Each flag is read with a false default, so a key that is absent, or that holds another type,
     * leaves the type off. The bundle must not be null. The keys match the ones toBundle writes,
     * so a Bundle from toBundle rebuilds the same flags, except clockSync.
     */
    public ContentTypes(Bundle bundle){
        this();

        account = bundle.getBoolean("application/vnd.com.apple.gartetix.account+json", false);
        message = bundle.getBoolean("application/vnd.com.apple.gartetix.message+json", false);
        bookmark = bundle.getBoolean("application/vnd.com.apple.gartetix.bookmark+json", false);
        application = bundle.getBoolean("application/vnd.com.apple.gartetix.application+json", false);
        accessibility = bundle.getBoolean("application/vnd.com.apple.gartetix.setting.accessibility+json", false);
        display = bundle.getBoolean("application/vnd.com.apple.gartetix.setting.display+json", false);
        // vcard and calendar use plain text/ keys instead of the vendor-prefixed form, so a peer
        // has to send exactly those strings.
        vcard = bundle.getBoolean("text/vcard", false);
        callHistory = bundle.getBoolean("application/vnd.com.apple.gartetix.call.history+json", false);
        calendar = bundle.getBoolean("text/calendar", false);
        image = bundle.getBoolean("image/*", false);
        video = bundle.getBoolean("video/*", false);
        audio = bundle.getBoolean("audio/*", false);
        octetStream = bundle.getBoolean("application/octet-stream", false);
        container = bundle.getBoolean("application/vnd.com.apple.gartetix.container.v1.1", false);
        whatsapp = bundle.getBoolean("application/vnd.com.whatsapp", false);
        multipart = bundle.getBoolean("multipart/mixed", false);
        diagnostics = bundle.getBoolean("application/vnd.com.apple.gartetix.diagnostics", false);
        performance = bundle.getBoolean("application/vnd.com.apple.gartetix.performance+json", false);
        sim = bundle.getBoolean("application/vnd.com.apple.gartetix.sim+json", false);
    }

    /**
     * optBoolean yields false for a missing key, so types the peer leaves out stay off. The object
     * must not be null.
     */
    public ContentTypes(JSONObject json) {
        this();

        account = json.optBoolean("application/vnd.com.apple.gartetix.account+json");
        message = json.optBoolean("application/vnd.com.apple.gartetix.message+json");
        bookmark = json.optBoolean("application/vnd.com.apple.gartetix.bookmark+json");
        application = json.optBoolean("application/vnd.com.apple.gartetix.application+json");
        accessibility = json.optBoolean("application/vnd.com.apple.gartetix.setting.accessibility+json");
        display = json.optBoolean("application/vnd.com.apple.gartetix.setting.display+json");
        vcard = json.optBoolean("text/vcard");
        callHistory = json.optBoolean("application/vnd.com.apple.gartetix.call.history+json");
        calendar = json.optBoolean("text/calendar");
        image = json.optBoolean("image/*");
        video = json.optBoolean("video/*");
        audio = json.optBoolean("audio/*");
        octetStream = json.optBoolean("application/octet-stream");
        container = json.optBoolean("application/vnd.com.apple.gartetix.container.v1.1");
        multipart = json.optBoolean("multipart/mixed");
        diagnostics = json.optBoolean("application/vnd.com.apple.gartetix.diagnostics");
        performance = json.optBoolean("application/vnd.com.apple.gartetix.performance+json");
        sim = json.optBoolean("application/vnd.com.apple.gartetix.sim+json");
    }

    /**
     * Setters only change a flag. Nothing is validated or written out until toBundle is called.
     */
    public void setCallHistory(boolean val) {
        callHistory = val;
    }
    public void setVcard(boolean val) {
        vcard = val;
    }
    public void setDiagnostics(boolean val) {
        diagnostics = val;
    }
    public void setDisplay(boolean val) {
        display = val;
    }
    public void setOctetStream(boolean val) {
        octetStream = val;
    }
    public void setMessage(boolean val) {
        message = val;
    }
    public void setMultipart(boolean val) {
        multipart = val;
    }
    public void setImage(boolean val) {
        image = val;
    }
    public void setVideo(boolean val) {
        video = val;
    }
    public void setSim(boolean val) {
        sim = val;
    }
    public void setAudio(boolean val) {
        audio = val;
    }
    public void setClockSync(boolean val) {
        clockSync = val;
    }
    public void setWhatsapp(boolean val) {
        whatsapp = val;
    }
    public void setPerformance(boolean val) {
        performance = val;
    }

    /**
     * Writes a key only for a flag that is on, always with the value true. A flag that is off is
     * left out instead of stored as false, and the Bundle constructor reads the missing key back
     * as false. An empty set gives an empty Bundle.
     */
    public Bundle toBundle(){
        Bundle bundle = new Bundle();
        if (account)
            bundle.putBoolean("application/vnd.com.apple.gartetix.account+json", true);
        if (message)
            bundle.putBoolean("application/vnd.com.apple.gartetix.message+json", true);
        if (bookmark)
            bundle.putBoolean("application/vnd.com.apple.gartetix.bookmark+json", true);
        if (application)
            bundle.putBoolean("application/vnd.com.apple.gartetix.application+json", true);
        if (accessibility)
            bundle.putBoolean("application/vnd.com.apple.gartetix.setting.accessibility+json", true);
        if (display)
            bundle.putBoolean("application/vnd.com.apple.gartetix.setting.display+json", true);
        if (vcard)
            bundle.putBoolean("text/vcard", true);
        if (callHistory)
            bundle.putBoolean("application/vnd.com.apple.gartetix.call.history+json", true);
        if (calendar)
            bundle.putBoolean("text/calendar", true);
        if (image)
            bundle.putBoolean("image/*", true);
        if (video)
            bundle.putBoolean("video/*", true);
        if (audio)
            bundle.putBoolean("audio/*", true);
        if (octetStream)
            bundle.putBoolean("application/octet-stream", true);
        if (container)
            bundle.putBoolean("application/vnd.com.apple.gartetix.container.v1.1", true);
        if (whatsapp)
            bundle.putBoolean("application/vnd.com.whatsapp", true);
        if (multipart)
            bundle.putBoolean("multipart/mixed", true);
        if (diagnostics)
            bundle.putBoolean("application/vnd.com.apple.gartetix.diagnostics", true);
        if (performance)
            bundle.putBoolean("application/vnd.com.apple.gartetix.performance+json", true);
        if (sim)
            bundle.putBoolean("application/vnd.com.apple.gartetix.sim+json", true);
        return bundle;
    }

    public boolean getAccessibility(){
        return accessibility;
    }

    public boolean getAccount(){
        return account;
    }

    public boolean getApplication(){
        return application;
    }

    public boolean getBookmark(){
        return bookmark;
    }

    public boolean getCalendar(){
        return calendar;
    }

    public boolean getCallHistory(){
        return callHistory;
    }

    public boolean getVcard(){
        return vcard;
    }

    public boolean getContainer() {
        return container;
    }

    public boolean getDiagnostics() {
        return diagnostics;
    }

    public boolean getDisplay() {
        return display;
    }

    public boolean getOctetStream() {
        return octetStream;
    }

    public boolean getMessage() {
        return message;
    }

    public boolean getMultipart() {
        return multipart;
    }

    public boolean getPerformance() {
        return performance;
    }

    public boolean getImage(){
        return image;
    }

    public boolean getVideo() {
        return video;
    }

    public boolean getSim() {
        return sim;
    }

    /**
     * Reports audio only when the flag is set and the device runs API level 31 (S) or newer. On
     * older releases it is false even if the peer declared audio. It is the only getter with a
     * platform check, and the progress tracker counts audio through it.
     */
    public boolean getAudioSupported() {
        return audio && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public boolean getClockSync() {
        return clockSync;
    }

    public boolean getWhatsapp() {
        return whatsapp;
    }

    public void setAccessibility(boolean accessibility){
        this.accessibility = accessibility;
    }

    public void setAccount(boolean account){
        this.account = account;
    }

    public void setContainer(boolean container) {
        this.container = container;
    }

    public void setApplication(boolean application){
        this.application = application;
    }

    public void setBookmark(boolean bookmark){
        this.bookmark = bookmark;
    }

    public void setCalendar(boolean calendar){
        this.calendar = calendar;
    }
}
