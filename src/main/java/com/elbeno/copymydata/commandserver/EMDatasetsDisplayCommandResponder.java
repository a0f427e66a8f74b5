/*
 * Responds to an incoming "DATASETSAVAILABLE" command as a state machine held in mState: start()
 * replies "OK", the sent() callback for that reply asks the command delegate for the peer's XML as
 * a file, gotFile() parses the dataset items from it and replies "OK" again, and the second sent()
 * callback hands the items to the display delegate and reports the command complete. Text from the
 * peer is never expected, so gotText() rejects it in every state. The display delegate must be set
 * before the final sent() callback, because it is called without a null check.
 */
package com.elbeno.copymydata.commandserver;

import com.elbeno.copymydata.core.DLog;
import com.elbeno.copymydata.restserversdk.CMDDatasetItem;

import java.util.ArrayList;

class EMDatasetsDisplayCommandResponder implements EMCommandHandler
{
	/**
	 * Callback for the parsed result; in this class it is always called with true, and the items
	 * are null if parsing threw.
	 */
	interface EMDatasetsDisplayDelegate
	{
		// call this to let the consumer know everything is complete
		void datasetsDisplayComplete(boolean aSuccess, CMDDatasetItem[] aDatasetItems);
	}

    private EMDatasetsDisplayDelegate mDatasetsDisplayDelegate;

    // Each time a command responder handles a command it has its own delegate
    private EMCommandDelegate mCommandDelegate;

    private static final String TAG = "EMDatasetDisplayCommandResponder";
    /**
     * States in protocol order: start() sets 0, sent() moves 0 to 1, gotFile() moves 1 to 2, and
     * sent() moves 2 to 3.
     */
    private static final int EM_SENDING_RESPONSE_TO_COMMAND = 0;
    private static final int EM_WAITING_FOR_XML_FROM_INITIATOR = 1;
    private static final int EM_SENDING_RESPONSE_TO_XML = 2;
    private static final int EM_DATASET_DISPLAY_COMPLETE = 3;

    // dataset items
    private CMDDatasetItem[] mDatasetItems;

    //------------------------------------------------------------------------------------------------
    public void setDatasetsDisplayDelegate(EMDatasetsDisplayDelegate aDatasetsDisplayDelegate)
    {
        traceit(">> setDatasetsDisplayDelegate");

        mDatasetsDisplayDelegate = aDatasetsDisplayDelegate;

        traceit("<< setDatasetsDisplayDelegate");
    }

    /**
     * Not explicitly initialised, so it starts at the int default 0, which is
     * EM_SENDING_RESPONSE_TO_COMMAND.
     */
    private int mState;

    public boolean handlesCommand(String aCommand)
    {
        traceit(">> handlesCommand");
        traceit("<< handlesCommand");

        // Exact, case-sensitive match; a null command throws NullPointerException.
        return aCommand.equals("DATASETSAVAILABLE");
    }

    public void start(EMCommandDelegate aDelegate)
    {
        traceit(">> start");

        logit(">> start, Sending OK - Setting state: EM_SENDING_RESPONSE_TO_COMMAND");
        // Stored before sending because the sent() callback for this "OK" uses the same delegate
        // to request the XML.
        mCommandDelegate = aDelegate;
        mState = EM_SENDING_RESPONSE_TO_COMMAND;
        mCommandDelegate.sendText("OK");

        traceit("<< start");
    }

    public boolean gotText(String aText)
    {
        // No state accepts text, so every call ends with lOk false and leaves mState unchanged.
        boolean lOk = true;

        traceit(">> gotText, Enter State: " + mState);

        switch (mState)
        {
            case EM_SENDING_RESPONSE_TO_COMMAND:
                warnit(">> gotText, EM_SENDING_RESPONSE_TO_COMMAND - Bad State");
                lOk = false;
                break;
            case EM_WAITING_FOR_XML_FROM_INITIATOR:
                warnit(">> gotText, EM_WAITING_FOR_XML_FROM_INITIATOR - Bad State");
                lOk = false;
                break;
            case EM_SENDING_RESPONSE_TO_XML:
                warnit(">> gotText, EM_SENDING_XML - Bad State");
                lOk = false;
                break;
            case EM_DATASET_DISPLAY_COMPLETE:
                warnit(">> gotText, EM_DatasetsDisplay_COMPLETE - Bad State");
                lOk = false;
                break;
        }

        traceit("<< gotText, Exit State: " + mState);

        return lOk;
    }

    public boolean gotFile(String aDataPath)
    {
        boolean lOk = true;

        traceit(">> gotFile, Enter State: " + mState);

        switch (mState)
        {
            case EM_SENDING_RESPONSE_TO_COMMAND:
                warnit(">> gotFile, EM_SENDING_RESPONSE_TO_COMMAND - Bad State");
                lOk = false;
                break;
            case EM_WAITING_FOR_XML_FROM_INITIATOR:
                logit(">> gotFile, EM_WAITING_FOR_XML_FROM_INITIATOR -> EM_SENDING_XML");
                // Kept until the second sent() callback; null here means the XML could not be
                // parsed.
                mDatasetItems = processDatasetsDisplayXml(aDataPath);
                mState = EM_SENDING_RESPONSE_TO_XML;
                // The sent() callback for this second "OK" is what finishes the command.
                mCommandDelegate.sendText("OK");
                break;
            case EM_SENDING_RESPONSE_TO_XML:
                warnit(">> gotFile, EM_SENDING_XML - Bad State");
                lOk = false;
                break;
            case EM_DATASET_DISPLAY_COMPLETE:
                warnit(">> gotFile, EM_DATASET_DISPLAY_COMPLETE - Bad State");
                lOk = false;
                break;
        }

        traceit("<< gotFile, Exit State: " + mState);

        return lOk;

    }

    public void sent()
    {
        traceit(">> sent, Enter State: " + mState);

        switch (mState)
        {
            case EM_SENDING_RESPONSE_TO_COMMAND:
                logit(">> sent, EM_SENDING_RESPONSE_TO_COMMAND -> EM_WAITING_FOR_XML_FROM_INITIATOR");
                mState = EM_WAITING_FOR_XML_FROM_INITIATOR;
                // The peer's XML arrives later through gotFile().
                mCommandDelegate.getXmlAsFile();
                break;
            case EM_WAITING_FOR_XML_FROM_INITIATOR:
                warnit(">> sent, EM_WAITING_FOR_XML_FROM_INITIATOR - Bad State");
                break;
            case EM_SENDING_RESPONSE_TO_XML:
                logit(">> sent, EM_SENDING_RESPONSE_TO_XML -> EM_DATASET_DISPLAY_COMPLETE");
                mState = EM_DATASET_DISPLAY_COMPLETE;
                // The display delegate is told first, then the command delegate is released with
                // commandComplete.
                mDatasetsDisplayDelegate.datasetsDisplayComplete(true, mDatasetItems);
                mCommandDelegate.commandComplete(true);
                break;
            case EM_DATASET_DISPLAY_COMPLETE:
                warnit(">> sent, EM_DATASET_DISPLAY_COMPLETE - Bad State");
                break;
        }

        traceit("<< sent, Exit State: " + mState);

    }

	//------------------------------------------------------------------------------------------------
    private CMDDatasetItem[] processDatasetsDisplayXml(String aFilePath)
	{
		// Walks the pull-parser nodes once, opening an item at a "dataset" start tag, filling
		// "datasetid" and "datasetsize" from their text nodes while an item is open, and appending
		// it at the "dataset" end tag; for example, a dataset whose children are id "a" and size
		// "42" yields one item with mDatasetId "a" and mDatasetSize 42.
		traceit(">> processDatasetsDisplayXml, Path: " + aFilePath);

        CMDDatasetItem[] lDatasetItems;
        ArrayList<CMDDatasetItem> lDatasetList = new ArrayList<CMDDatasetItem>();

		try
		{
			// Set up and parse the xml from the file
			EMXmlPullParser pullParser = new EMXmlPullParser();

			pullParser.setFilePath(aFilePath);

			EMXmlPullParser.EMXmlNodeType lNodeType;
			
			lNodeType = pullParser.readNode();
            CMDDatasetItem lNewDatasetItem = null;

			// Stops at the root's end tag or when the parser reports no further node.
			while (lNodeType != EMXmlPullParser.EMXmlNodeType.EM_NODE_TYPE_END_ROOT_ELEMENT &&
                   lNodeType != EMXmlPullParser.EMXmlNodeType.EM_NODE_TYPE_NO_NODE)
			{
                // The end-tag check runs before the start-tag check in the same pass, so the item
                // is appended and cleared before any later node is looked at.
                if ((lNodeType == EMXmlPullParser.EMXmlNodeType.EM_NODE_TYPE_END_ELEMENT) &&
                    (pullParser.name().equals("dataset")))
                {
                    logit("processDatasetsDisplayXml, Saving dataset");
                    lDatasetList.add(lNewDatasetItem);
                    lNewDatasetItem = null;
                }
                
                if (lNodeType == EMXmlPullParser.EMXmlNodeType.EM_NODE_TYPE_START_ELEMENT)
				{					
					String lNodeName = pullParser.name();
					
					if (lNodeName.equals("dataset"))
					{
						// Reads one node ahead: an item is created only if the node right after
						// the "dataset" start tag is text. Otherwise no item opens, and child
						// fields are ignored until the next dataset.
						lNodeType = pullParser.readNode();
						
						if (lNodeType == EMXmlPullParser.EMXmlNodeType.EM_NODE_TYPE_TEXT)
						{
                            logit("processDatasetsDisplayXml, Got new dataset item");
                            lNewDatasetItem = new CMDDatasetItem();
                        }
					}

					// Dataset Id
                    if (lNewDatasetItem != null)
                    {
                        // Child fields are taken only while an item is open, so "datasetid" or
                        // "datasetsize" outside a dataset are ignored.
                        if (lNodeName.equals("datasetid"))
                        {
                            lNodeType = pullParser.readNode();

                            if (lNodeType == EMXmlPullParser.EMXmlNodeType.EM_NODE_TYPE_TEXT)
                            {
                                lNewDatasetItem.mDatasetId = pullParser.value();

                                logit("processDatasetsDisplayXml, Dataset Id: " + lNewDatasetItem.mDatasetId);
                            }
                        }
                    }

                    // Dataset Size
                    if (lNewDatasetItem != null)
                    {
                        if (lNodeName.equals("datasetsize"))
                        {
                            lNodeType = pullParser.readNode();

                            if (lNodeType == EMXmlPullParser.EMXmlNodeType.EM_NODE_TYPE_TEXT)
                            {
                                if (pullParser.value() != null)
                                {
                                    // Non-numeric text makes parseLong throw
                                    // NumberFormatException, which the catch below turns into a
                                    // null result for the whole file.
                                    lNewDatasetItem.mDatasetSize = Long.parseLong(pullParser.value());

                                    logit("processDatasetsDisplayXml, Dataset Size: " + lNewDatasetItem.mDatasetSize);
                                }
                            }
                        }
                    }
                }

                lNodeType = pullParser.readNode();
			}

            // With no complete datasets the list is empty and this gives a zero-length array, not
            // null.
            lDatasetItems = lDatasetList.toArray(new CMDDatasetItem[lDatasetList.size()]);

		}
		catch (Exception e)
		{
			warnit("processDatasetsDisplayXml, Exception: " + e);
            // Any exception discards items already collected.
            lDatasetItems = null;
        }

		traceit("<< processDatasetsDisplayXml");

        return lDatasetItems;
	}

	//------------------------------------------------------------------------------------------------
	private static void traceit(String aText)
	{
		// The logging helpers pass TAG and the text to DLog at verbose, normal, warning and error
		// level.
		DLog.verbose(TAG, aText);
	}

	private static void logit(String aText)
	{
		DLog.log(TAG, aText);
	}

	private static void warnit(String aText)
	{
		DLog.warn(TAG, aText);
	}

	private static void errorit(String aText)
	{
		DLog.error(TAG, aText);
	}

}
