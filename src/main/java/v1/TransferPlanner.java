package v1;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.migration2.ContentTypes;
import app.pin.model.DataItem;

/**
 * Turns what the user picked into the content types to send, keeping only those the other device
 * accepts.
 */
public class TransferPlanner {

    /**
     * @param sizedItems the picker's measured items; measurement does not change the choice (some
     *                   categories, such as the settings, always measure as empty)
     * @param categories the picked data categories (items keyed "messages", "contacts", ...)
     * @param folders    the picked folders; any folder asks for files
     * @param accepted   what the other device accepts
     */
    public ContentTypes plan(List sizedItems, List categories, List folders, ContentTypes accepted) {
        Set<String> picked = new HashSet<String>();
        if (categories != null) {
            for (Object element : categories) {
                DataItem item = (DataItem) element;
                String key = item.getKey();
                if (key != null)
                    picked.add(key);
            }
        }

        ContentTypes types = new ContentTypes();
        types.setMessage(picked.contains("messages") && accepted.getMessage());
        types.setVcard(picked.contains("contacts") && accepted.getVcard());
        types.setCallHistory(picked.contains("call_history") && accepted.getCallHistory());
        types.setCalendar(picked.contains("calendar") && accepted.getCalendar());
        types.setBookmark(picked.contains("bookmarks") && accepted.getBookmark());
        types.setAccount(picked.contains("cloud") && accepted.getAccount());
        types.setApplication(picked.contains("applications") && accepted.getApplication());
        types.setAccessibility(picked.contains("accessibility") && accepted.getAccessibility());
        types.setDisplay(picked.contains("display") && accepted.getDisplay());
        types.setSim(picked.contains("sim") && accepted.getSim());
        types.setAudio(picked.contains("voice_memos") && accepted.getAudioSupported());

        // Photos and videos move together: the migrators for both are made only as a pair.
        boolean media = picked.contains("cameraroll") && accepted.getImage() && accepted.getVideo();
        types.setImage(media);
        types.setVideo(media);

        // The chat export is one container upload, counted as the whatsapp task.
        boolean chats = picked.contains("whatsapp") && accepted.getContainer();
        types.setContainer(chats);
        types.setWhatsapp(chats);

        types.setOctetStream(folders != null && !folders.isEmpty() && accepted.getOctetStream());

        // How to send, and the reports to add, follow the other device.
        types.setMultipart(accepted.getMultipart());
        types.setDiagnostics(accepted.getDiagnostics());
        types.setPerformance(accepted.getPerformance());
        return types;
    }
}
