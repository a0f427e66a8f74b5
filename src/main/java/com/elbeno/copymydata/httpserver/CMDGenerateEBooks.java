package com.elbeno.copymydata.httpserver;

import com.elbeno.copymydata.core.DLog;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Serves ePub files found on device storage as items of a single synthetic "__all" account. Item
 * ids are positions in the last scan, so they are only meaningful against the cache filled by that
 * scan.
 */
public class CMDGenerateEBooks
        implements CMDGenerateAPI {

    private static final String TAG = "CMDGenerateEBooks";

    //
    // Content Type details...
    public static final String ContentTypeMajor = "application";
    /**
     * Also used as the file extension searched for, so changing it changes which files are found
     * as well as the default content type.
     */
    public static final String ContentTypeDefaultMinor = "epub";

    //
    //
    private static final String EPubManifestExtn = ".opf";
    private static final String XmlMetaDataTag = "metadata";
    /**
     * Each row maps a lower-cased OPF metadata tag name to the JSON key written for it. Rows must
     * have exactly two entries, or the JSON conversion throws.
     */
    private static final String[][] EPub2JsonKeys = {
            {"title", "title"},
            {"publisher", "publisher"},
            {"creator", "creator"},
            {"identifier", "bookId"},
    };

    //
    //
    private int                 mMediaDataType = -1;
    /**
     * Rebuilt by findBooks on every scan. searchFileSystem adds to it, so it must be created
     * before any search starts.
     */
    private List<File>          mBookFilesList = null;

    //
    //
    // CMDGenerateEBooks constructor...
    //
    CMDGenerateEBooks(int aMediaType) {

        //
        // Save the data type...
        mMediaDataType = aMediaType;
    }

    /*
     * getAccounts
    */
    public GenerateResult getAccounts() {

        //
        // Make up an "All" account for the ePub data...
        DataItem    all_account = new DataItem();
        // Must match the literal checked in getItemSummaries and getFullItem, or every later call
        // is rejected with 5101.
        String      all_account_id = "__all";

        //
        // Set the account details...
        all_account.setItemId(all_account_id);
        all_account.setDataType(2);

        //
        // Return the success result...
        GenerateResult result = new GenerateResult(0, all_account);
        return result;
    }

    /*
     * getItemSummaries
    */
    public GenerateResult getItemSummaries(String aAccountId) {

        //
        //
        logit(">> getItemSummaries");

        //
        //
        GenerateResult    result;

        //
        // Check that the accountID is the one for ePub data...
        if (!aAccountId.equals("__all")) {

            //
            // Nope, we have a problem!
            logit("getItemSummaries, Bad Account ID: "+aAccountId);
            // A wrong account id is rejected before any scan, so the cache is left untouched.
            result = new GenerateResult(5101);
        }
        else {

            //
            // Get the list of items...
            EBookDataItem[] summaries =
                    readSummaries(mMediaDataType, aAccountId);

            //
            // Save the items...
            CMDDataCacheSingleton.setItems(
                    mMediaDataType,
                    aAccountId,
                    summaries);

            //
            // Got the files?
            if (summaries == null) {

                //
                // Nope, nothing to return...
                result = new GenerateResult(204);
            }
            else {

                //
                // Return the item summaries...
                result = new GenerateResult(0, summaries);
                // A null result from readSummaries is still cached, so a later getFullItem sees
                // null and triggers a rescan.
                logit("<< getItemSummaries, Num Items: "+summaries.length);
            }
        }

        //
        return result;
    }

    /*
     * getFullItem
    */
    public GenerateResult getFullItem(String aAccountId, String aItemId) {

        //
        logit(">> getFullItem");

        //
        //
        GenerateResult    result;

        //
        // Check that the accountID is the one for ePub data...
        if (!aAccountId.equals("__all")) {

            //
            // Nope, we have a problem!
            logit("getFullItem, Bad Account ID: "+aAccountId);
            // Checked before the cache lookup, so an unknown account never triggers a file system
            // scan.
            result = new GenerateResult(5101);
        }
        else {

            //
            // Try and get the cached item details...
            CMDCachedItemBase[] cachedItems =
                    CMDDataCacheSingleton.getItems(
                            mMediaDataType,
                            aAccountId);

            //
            // Try and reload the cache - could have been invalidated...
            if (cachedItems == null) {

                //
                // Get the list of items...
                EBookDataItem[] summaries =
                        readSummaries(mMediaDataType, aAccountId);

                //
                // Save the items...
                CMDDataCacheSingleton.setItems(
                        mMediaDataType,
                        aAccountId,
                        summaries);
            }

            //
            // Get the details of a particular book...
            EBookDataItem cachedItem = (EBookDataItem)
                    CMDDataCacheSingleton.getItemById(
                            mMediaDataType,
                            aAccountId,
                            aItemId);
            // Null when the id is not in the cache, including when a rescan numbered the files
            // differently from the scan that handed out the id.
            if (cachedItem == null) {

                //
                // We cannot find the item details...
                logit("getFullItem, Cannot Find Item: " + aItemId);
                result = new GenerateResult(
                        5103);
            }
            else {

                //
                // Extract the full item details...
                DataItem fullItem = new DataItem();

                //
                // Generate the details of the item...
                fullItem.setDataType(mMediaDataType);
                fullItem.setParentAccountId(aAccountId);
                fullItem.setItemId(aItemId);

                //
                // Get the file path...
                String contentFilePath =
                        cachedItem.mMediaContentPath;
                // The content type is worked out from the stored path, with "epub" as the default
                // minor type.
                String contentType = getContentType(contentFilePath);

                //
                // Create the success response...
                result = new GenerateResult(0,
                        fullItem);
                result.setContentFile(contentFilePath);
                result.setContentType(contentType);

                //
                logit("<< getFullItem");
            }
        }

        //
        return result;
    }

    /*
     * searchFileSystem
     */
    private void searchFileSystem(File aDir) {

        //
        File[] files = aDir.listFiles();
        // listFiles returns null for unreadable or non-directory paths. That directory is logged
        // and skipped, not treated as an error.
        if (files == null) {
            logit("searchFileSystem, Null files in: "+aDir.getAbsolutePath());
        }
        else {

            //
            // Step through the files
            for (File thisFile : files) {

                //
                // Is this a directory...
                if (thisFile.isDirectory()) {

                    //
                    // Yes, recursively call for the search...
                    searchFileSystem(thisFile);
                }
                else if (thisFile.getName().endsWith("." + ContentTypeDefaultMinor)) {

                    //
                    // Its a book, add to the list...
                    try {
                        // getCanonicalPath can throw IOException. If it does, the file is never
                        // added, because the add comes after the log call.
                        logit("searchFileSystem, Found: "+thisFile.getCanonicalPath());
                        mBookFilesList.add(thisFile);
                    }
                    catch (Exception ex) {

                        //
                        // Just skip for now...
                    }
                }
            }
        }
    }

    /*
     * findBooks
     */
    private List<File> findBooks() {

        //
        // Create the list of book files...
        mBookFilesList = new ArrayList<File>();

        //
        // Get the list of storage paths...
        String[] storagePaths = CMDUtilsStorage.getStoragePaths();

        //
        // Loop through the storage areas and search for files...
        for (String thisPath : storagePaths) {

            //
            //
            logit("findBooks, Searching Storage: "+thisPath);

            //
            File thisFileSystem = new File(thisPath);
            // Directories reached by more than one storage path are scanned again, so the same
            // book can appear twice with different item ids.
            searchFileSystem(thisFileSystem);
        }

        //
        return mBookFilesList;
    }

    /*
     * parseXmlMetaData
     */
    private Map<String, String> parseXmlMetaData(XmlPullParser aXml) {

        //
        Map<String, String>     metaData = new HashMap<String, String>();

        //
        try {

            //
            // Allocate a stack for element tags...
            String[]    tagStack = new String[100];

            //
            // Now just step through the document and add the elements...
            int         xmlEvent;
            boolean     insideMetaData = false;
            do
            {
                //
                // Get the next event...
                xmlEvent = aXml.next();
                if (xmlEvent == XmlPullParser.END_DOCUMENT) {

                    //
                    // No hope...
                    break;
                }

                //
                // Check the depth...
                int xmlDepth = aXml.getDepth();
                // Events deeper than the stack are skipped entirely. Text nested 100 or more
                // levels down is never recorded.
                if (xmlDepth >= tagStack.length) {

                    //
                    // Too deep, better skip on...
                    continue;
                }

                //
                // Check the event type...
                if (xmlEvent == XmlPullParser.START_TAG) {

                    //
                    // Got a start, just save the tag name...
                    String tagName = aXml.getName().toLowerCase();
                    // The start tag is recorded at its own depth. Its text arrives at the same
                    // depth, so the TEXT branch can look up the tag name there.
                    tagStack[xmlDepth] = tagName;

                    //
                    // Have we found the Metadata tag yet?
                    if (!insideMetaData) {

                        //
                        // Nope, check ours in...
                        if (tagName.equals(XmlMetaDataTag)) {

                            //
                            // Got it...
                            insideMetaData = true;
                        }
                    }

                    //
                    // Carry on looking...
                    continue;
                }

                //
                // Only handle end tags and text once inside the meta data...
                if (!insideMetaData) {

                    //
                    // Not yet in the Meta data...
                    continue;
                }

                //
                // Check the event..
                if (xmlEvent == XmlPullParser.END_TAG) {

                    //
                    // Is this the end of the MetaData...
                    String tagName = aXml.getName().toLowerCase();
                    // Only the first metadata block is read. Parsing stops at its end, and later
                    // elements are ignored.
                    if (tagName.equals(XmlMetaDataTag)) {

                        //
                        // Just quit the loop...
                        break;
                    }
                }
                else if (xmlEvent == XmlPullParser.TEXT) {

                    //
                    // Get the Tag Name...
                    String tagName = tagStack[xmlDepth];

                    //
                    // Get the contents...
                    String xmlStringValue = aXml.getText();
                    // Whitespace between child elements also arrives as TEXT, keyed to the
                    // enclosing tag. A repeated tag keeps only its last text.
                    logit("=> parseXmlMetaData, Tag: "+tagName+", Text: "+xmlStringValue);
                    if (xmlStringValue != null) {

                        //
                        // Add the String Value...
                        metaData.put(tagName, xmlStringValue);
                    }
                }
            }
            while (xmlEvent != XmlPullParser.END_DOCUMENT);

        }
        catch (Exception ex) {

            //
            // In case of problem, just return nothing...
            logit("*** parseXmlMetaData, Exception: "+ex+" ("+aXml+")");
            // Any parse failure discards all partial results, and the caller then gets null
            // metadata.
            metaData = null;
        }

        //
        return metaData;
    }

    /*
     * getBookMetaData
     */
    private String getBookMetaData(InputStream aContents) {

        //
        // Get the meta data in XML format...
        String metaDataStreamText = null;

        //
        try {

            //
            // Create the XML Parser
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName returns local names such as "title" rather than
            // "dc:title", which is what the key table expects.
            parserFactory.setNamespaceAware(true);
            XmlPullParser xpp = parserFactory.newPullParser();

            //
            // Load the XML from the stream...
            xpp.setInput(aContents, null);

            //
            // Parse the XML...
            Map<String,String> xmlMetaData = parseXmlMetaData(xpp);
            // If xmlMetaData is null, aMetaData.get inside the conversion throws. That is caught
            // there, and "" is returned.
            metaDataStreamText = convertBookMetaDataToJson(xmlMetaData, EPub2JsonKeys);
        }
        catch (Exception ex) {

            //
            // Ho hum...
            warnit("*** getBookMetaData, Exception: "+ex);
            metaDataStreamText = null;
        }

        //
        logit("End document");

        //
        return metaDataStreamText;
    }

    /*
     * getBookItem
     */
    private EBookDataItem getBookItem(int aDataType, String aParentAccountId, String aItemId, File aBookFile) {

        //
        // Is the file there?
        EBookDataItem bookItem = null;
        // Missing files give null, and readSummaries leaves them out, so the returned count can
        // shrink.
        if (!aBookFile.exists()) {

            //
            // No hope...
            bookItem = null;
        }
        else {

            //
            // Create the book item details...
            bookItem = new EBookDataItem(aDataType, aParentAccountId, aItemId);

            //
            //
            String      itemSize = Long.toString(aBookFile.length());
                        // The size is stored as a decimal string of the file length in bytes.
                        bookItem.setItemSize(itemSize);

            //
            // Set the file path - we will return this as the content file...
            String      itemContentPath = aBookFile.getAbsolutePath();
                        bookItem.mMediaContentPath = itemContentPath;

            //
            // Open the book as a ZIP file...
            String      metaDataText = null;
            // Declared outside the try so it can be closed after both the success and the failure
            // paths.
            ZipFile     bookZip = null;
            try
            {
                //
                // Open the file as ZIP file...
                bookZip = new ZipFile(aBookFile);

                //
                // Lets find the manifest entry...
                ZipEntry manifestFileInfo = null;
                Enumeration<? extends ZipEntry> entries = bookZip.entries();
                while (entries.hasMoreElements()) {

                    //
                    // Get the next entry from the ZIP...
                    ZipEntry thisEntry = entries.nextElement();
                    String   thisEntryName = thisEntry.getName();
                    if (thisEntryName == null) {

                        //
                        // Nope, this is not valid!
                        continue;
                    }

                    //
                    // Is this a manifest file - or not?
                    if (thisEntryName.toLowerCase().endsWith(EPubManifestExtn)) {

                        //
                        // Yup, we have a manifest - save that.
                        manifestFileInfo = thisEntry;
                        // Only the first entry ending in ".opf" (in any case) is used, in ZIP
                        // directory order.
                        break;
                    }
                }

                //
                // Right, have a manifest?
                if (manifestFileInfo == null) {

                    //
                    // Nope, the Zip file has no manifest!
                    warnit("getBookItem, Could not find manifest file in: "+itemContentPath+" ("+EPubManifestExtn+")");
                }
                else {

                    //
                    // Got the XML of the meta data...
                    logit("getBookItem, Got Manifest from: "+aBookFile.getAbsolutePath()+" ("+manifestFileInfo.getName()+")");
                        // This stream is never closed directly here. It is released when bookZip
                        // is closed below.
                        InputStream manifestFile = bookZip.getInputStream(manifestFileInfo);
                    metaDataText = getBookMetaData(manifestFile);
                }
            }
            catch (Exception ex) {

                //
                // Ho hum, failed to open ZIP file...
                warnit("*** getBookItem, Exception - Reading ePub File "+itemContentPath+": "+ex);
                metaDataText = null;
            }

            //
            // Clean up the ZIP file after use...
            if (bookZip != null) {
                try {
                    // Closing the ZIP ends the manifest stream too, so the metadata must be fully
                    // parsed before this point.
                    bookZip.close();
                }
                catch (Exception ex) {

                    //
                    // Not too bothered if we cannot close so failing
                    // is fine.
                }
            }

            //
            //
            if (metaDataText != null) {
                // A book with unreadable metadata is still listed, just without metadata.
                bookItem.setMetaData(metaDataText);
            }
        }

        //
        return bookItem;
    }

    /*
     * readSummaries
    */
    private EBookDataItem[] readSummaries(int aMediaType, String aAccountId) {

        //
        logit(">> readSummaries");

        //
        //
        EBookDataItem[]       items = null;
        // Starts at -1 so that, if findBooks throws, the trim below is skipped and null is
        // returned.
        int                 numExpectedItems = -1;
        int                 numActualItems = 0;
        try
        {
            //
            // Get a list of the books on the storage areas...
            List<File> bookPaths = findBooks();

            //
            // Create the items...
            numExpectedItems = bookPaths.size();
            // Sized for every file found. Trailing slots stay null when getBookItem skips a file.
            items = new EBookDataItem[numExpectedItems];

            //
            // Process the list of files...
            for (int f=0;f<bookPaths.size();++f) {

                //
                // Get the file...
                File thisFile = bookPaths.get(f);

                //
                // Get the item from the file...
                String itemId = Integer.toString(f);
                // The item id is the index in the scan list, not the packed index. After a skipped
                // file, ids have gaps: with files 0, 1, 2 and file 1 missing, the ids are "0" and
                // "2".
                EBookDataItem thisItem = getBookItem(aMediaType, aAccountId, itemId, thisFile);
                if (thisItem == null) {

                    //
                    // Ignore...
                    continue;
                }

                //
                // Add the item / go round again
                items[numActualItems] = thisItem;
                numActualItems++;
            }
        }
        catch (Exception ex) {

            //
            // Fail on error...
            warnit("*******readSummaries, Exception: "+ex);
        }

        //
        // Do we have enough entries?
        if (numActualItems < numExpectedItems) {

            //
            // Be neat about it!
            EBookDataItem[] fixedItems = new EBookDataItem[numActualItems];
            // Trims the unused nulls so callers never see null entries. An exception partway
            // through returns only the items built so far.
            System.arraycopy(items, 0, fixedItems, 0, numActualItems);
            items = fixedItems;
        }

        //
        logit("<< readSummaries");

        return items;
    }

    /*
     * convertBookMetaDataToJson
     */
    public String convertBookMetaDataToJson(
            Map<String,String> aMetaData,
            String[][] aFieldMap) {

        //
        // Convert the meta data to simple JSON
        String jsonResult = "";
        // Any failure, including a bad map row or a null map, gives "" rather than null.
        try {

            //
            // Create the JSON object
            JSONObject jsonObject = new JSONObject();

            //
            // Step through the field map and create the fields of the JSON object...
            for (int f=0;f<aFieldMap.length;++f) {

                //
                // Check the map is as expected...
                String[] fieldMap = aFieldMap[f];
                // Rows are checked one at a time, so keys put before a bad row are lost with the
                // whole result.
                if (fieldMap.length != 2) {

                    //
                    // No hope here...
                    warnit("**** convertBookMetaDataToJson, BAD FIELD MAP LENGTH: "+f);
                    throw new IllegalArgumentException();
                }

                //
                // Get the XML and JSON fields...
                String xmlField  = fieldMap[0];
                // JSONObject.put with a null value removes the key, so fields missing from the
                // metadata are left out of the JSON.
                String jsonField = fieldMap[1];

                //
                // Get the meta data from the XML to add to the JSON object...
                String metaDataString = aMetaData.get(xmlField);

                //
                // Put the items to JSON..
                jsonObject.put(jsonField, metaDataString);
            }

            //
            // Convert the JSON object to a string...
            jsonResult = jsonObject.toString();
        }
        catch (Exception ex) {

            //
            // Having bother creating the JSON string - say so...
            warnit("convertBookMetaDataToJson, Exception: "+ex);
            jsonResult = "";
        }

        //
        //
        logit("convertBookMetaDataToJson, Text: "+jsonResult);

        //
        return jsonResult;
    }

    /*
     * getContentType
     */
    private String getContentType(String aMediaPath) {

        String contentType =
                CMDUtilsHttp.getContentType(
                        aMediaPath,
                        ContentTypeMajor,
                        ContentTypeDefaultMinor);

        return contentType;
    }

    /*
     * EBookDataItem
     */
    private class EBookDataItem extends DataItem implements CMDCachedItemBase {

        //
        //
        public String mMediaContentPath;

        //
        EBookDataItem(int aDataType,
                         String aParentAccountId,
                         String aItemId) {

            //
            // Save the details...
            setDataType(aDataType);
            setParentAccountId(aParentAccountId);
            setItemId(aItemId);
        }

        //
        @Override
        public String getItemId() {
            return super.getItemId();
        }
    }

    //
    // Logging helpers
    private static void traceit(String aText) {
        DLog.verbose(TAG, aText);
    }
    private static void logit(String aText) {
        DLog.log(TAG, aText);
    }
    private static void warnit(String aText) {
        DLog.warn(TAG, aText);
    }
    private static void errorit(String aText) {
        DLog.error(TAG, aText);
    }
}
