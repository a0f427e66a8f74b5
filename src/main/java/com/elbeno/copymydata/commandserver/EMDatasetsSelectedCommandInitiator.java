/*
 * Drives an outgoing "DATASETSSELECTED" exchange: start() sends the command text, and sent() and
 * gotText() then move the state along in turn. An "OK" reply triggers writing the chosen dataset
 * ids to an XML file and sending it. A second "OK" notifies the selected delegate and marks the
 * command complete. setDatasetsSelected() must be called before start(); otherwise start() only
 * logs an error and sends nothing. Files from the peer are never accepted.
 */
package com.elbeno.copymydata.commandserver;

import com.elbeno.copymydata.core.DLog;

class EMDatasetsSelectedCommandInitiator implements EMCommandHandler
{
	/**
	 * In this class the callback is only ever made with true, after the peer acknowledges the XML.
	 */
	interface EMDatasetsSelectedDelegate
	{
		// call this to let the consumer know everything is complete
		void datasetsSelectedComplete(boolean aSuccess);
	}

    /**
     * Must be set before the second "OK" arrives, because it is called without a null check.
     */
    EMDatasetsSelectedDelegate mDatasetsSelectedDelegate;

    // Each time a command responder handles a command it has its own delegate
    EMCommandDelegate mCommandDelegate;

    private static final String TAG = "EMDatasetsSelectedCommandInitiator";

    /**
     * The ids to send; while null, start() sends nothing and leaves mState unset.
     */
    private String[] mDatasetsIdsSelected = null;

    //------------------------------------------------------------------------------------------------
    void setDatasetsSelectedDelegate(EMDatasetsSelectedDelegate aDelegate)
    {
        traceit(">> setDatasetsSelectedDelegate");

        mDatasetsSelectedDelegate = aDelegate;

        traceit("<< setDatasetsSelectedDelegate");
    }

    // state
	enum EMDatasetsSelectedInitiatorState
	{
		/**
		 * States in protocol order; sent() and gotText() each advance one step.
		 */
		EM_SENDING_COMMAND,
		EM_WAITING_FOR_RESPONSE_TO_COMMAND,
		EM_SENDING_XML,
		EM_WAITING_FOR_RESPONSE_TO_XML,
		EM_DATASETS_SELECTED_COMPLETE,
	};

    /**
     * Null until start() succeeds, so calling gotText() with "OK" or calling sent() or gotFile()
     * before that throws NullPointerException from the switch.
     */
    EMDatasetsSelectedInitiatorState mState;

    public boolean handlesCommand(String aCommand)
    {
        traceit(">> handlesCommand");
        traceit("<< handlesCommand");

        // The exchange is started locally through start(), so the initiator never claims an
        // incoming command.
        return false;
    }

    public void setDatasetsSelected(String[] aDatasetIds)
    {
        traceit(">> setDatasetsSelected");

        mDatasetsIdsSelected = aDatasetIds;

        traceit("<< setDatasetsSelected");
    }

    public void start(EMCommandDelegate aDelegate)
    {
        traceit(">> start");

        // Without ids there would be nothing to put in the XML.
        if (mDatasetsIdsSelected == null)
        {
            errorit("start, No selected datasets Ids set");
        }
        else
        {
            mCommandDelegate = aDelegate;

            logit("start, Sending Text: DATASETSSELECTED, State: EM_SENDING_COMMAND");
            mState = EMDatasetsSelectedInitiatorState.EM_SENDING_COMMAND;
            // The sent() callback for this text moves the state to waiting for the reply.
            mCommandDelegate.sendText("DATASETSSELECTED");

            traceit("<< start");
        }
    }

    public boolean gotText(String aText)
    {
        traceit(">> gotText");

        boolean aOk;

        // Any text other than exactly "OK" is rejected whatever the state, and mState is left
        // unchanged.
        if (!aText.equals("OK"))
        {
            errorit("gotText, State: " + mState + "- Unexpected Text: " + aText);
            aOk = false;
        }
        else
        {
            aOk = true;

            switch (mState)
            {
                case EM_SENDING_COMMAND:
                    warnit("gotText, EM_SENDING_COMMAND - Bad State");
                    aOk = false;
                    break;
                case EM_WAITING_FOR_RESPONSE_TO_COMMAND:
                    // Got response - Send xml, state -> EM_SENDING_XML
                    logit("gotText, EM_WAITING_FOR_RESPONSE_TO_COMMAND -> EM_SENDING_XML");
                    // Set before the file is sent so that the sent() callback for the file sees
                    // EM_SENDING_XML.
                    mState = EMDatasetsSelectedInitiatorState.EM_SENDING_XML;

                    String lFilePath;

                    // Null if no ids are set or the generator threw; the value is passed to
                    // sendFile unchanged.
                    lFilePath = writeDatasetsSelectedXml();

                    mCommandDelegate.sendFile(lFilePath, true);
                    break;
                case EM_SENDING_XML:
                    warnit("gotText, EM_SENDING_XML - Bad State");
                    aOk = false;
                    break;
                case EM_WAITING_FOR_RESPONSE_TO_XML:
                    logit("gotText, EM_WAITING_FOR_RESPONSE_TO_XML -> EM_DATASETS_SELECTED_COMPLETE");
                    mState = EMDatasetsSelectedInitiatorState.EM_DATASETS_SELECTED_COMPLETE;

                    // The selected delegate is told first, then the command delegate is released.
                    mDatasetsSelectedDelegate.datasetsSelectedComplete(true);
                    mCommandDelegate.commandComplete(true);
                    break;

                case EM_DATASETS_SELECTED_COMPLETE:
                    warnit("gotText, EM_HANDSHAKE_COMPLETE - Bad State");
                    aOk = false;
                    break;
            }

            traceit("<< gotText");
        }

        return aOk;
    }

    public boolean gotFile(String aDataPath)
    {
        traceit(">> gotFile");

        // Stays false in every state, because this initiator expects only text replies.
        boolean aOk = false;

        switch (mState)
        {
            case EM_SENDING_COMMAND:
                warnit("gotFile, EM_SENDING_COMMAND - Bad State");
                break;
            case EM_WAITING_FOR_RESPONSE_TO_COMMAND:
                warnit("gotFile, EM_WAITING_FOR_RESPONSE_TO_COMMAND - Bad State");
                break;
            case EM_SENDING_XML:
                warnit("gotFile, EM_SENDING_XML - Bad State");
                break;
            case EM_WAITING_FOR_RESPONSE_TO_XML:
                warnit("gotFile, EM_WAITING_FOR_RESPONSE_TO_XML - Bad State");
                break;
            case EM_DATASETS_SELECTED_COMPLETE:
                warnit("gotFile, EM_DATASETS_SELECTED_COMPLETE - Bad State");
                break;
        }

        traceit("<< gotFile");

        return aOk;
    }

    public void sent()
    {
        traceit(">> sent");

        switch (mState)
        {
            case EM_SENDING_COMMAND:
                // Sent command - Get response, State -> EM_WAITING_FOR_RESPONSE_TO_COMMAND
                logit("sent, EM_SENDING_COMMAND -> EM_WAITING_FOR_RESPONSE_TO_COMMAND");
                mState = EMDatasetsSelectedInitiatorState.EM_WAITING_FOR_RESPONSE_TO_COMMAND;
                // Asks for the peer's reply, which comes back through gotText().
                mCommandDelegate.getText();
                break;
            case EM_SENDING_XML:
                // Sent XML - Get response, State -> EM_WAITING_FOR_RESPONSE_TO_XML
                logit("sent, EM_SENDING_XML -> EM_WAITING_FOR_RESPONSE_TO_XML");
                mState = EMDatasetsSelectedInitiatorState.EM_WAITING_FOR_RESPONSE_TO_XML;
                mCommandDelegate.getText(); 	// Expect to get "OK"
                break;
            case EM_WAITING_FOR_RESPONSE_TO_COMMAND:
                warnit("sent, EM_WAITING_FOR_RESPONSE_TO_COMMAND - Bad State");
                break;
            case EM_WAITING_FOR_RESPONSE_TO_XML:
                warnit("sent, EM_WAITING_FOR_RESPONSE_TO_XML - Bad State");
                break;
            case EM_DATASETS_SELECTED_COMPLETE:
                warnit("sent, EM_HANDSHAKE_COMPLETE - Bad State");
                break;
        }

        traceit("<< sent");

    }

	//------------------------------------------------------------------------------------------------
    private String writeDatasetsSelectedXml()
	{
		// Writes the ids as child elements and returns the path given by endDocument(); for
		// example, ids {"a","b"} give datasetsselected containing datasetid "a" and datasetid "b".
		traceit(">> writeDatasetsSelectedXml");

		// <datasetsselected><datasetid>id</datasetid>...</datasetsselected>

        String lFilePath = null;

        if (mDatasetsIdsSelected == null)
        {
			errorit("writeDatasetsSelectedXml, No selected datasets Ids set");
        }
        else
        {
            try
            {
                EMXmlGenerator xmlGenerator = new EMXmlGenerator();
                xmlGenerator.startDocument();

                xmlGenerator.startElement("datasetsselected");

                int lIndex;

                // An empty id array still produces an empty datasetsselected element.
                for (lIndex = 0; lIndex < mDatasetsIdsSelected.length; lIndex++)
                {
                    String lDataset = mDatasetsIdsSelected[lIndex];
                    xmlGenerator.startElement("datasetid");
                    xmlGenerator.writeText(lDataset);
                    xmlGenerator.endElement("datasetid");
                }

                xmlGenerator.endElement("datasetsselected");

                xmlGenerator.endElement("root");

                lFilePath = xmlGenerator.endDocument();
            }
            catch (Exception e)
            {
                // On exception the path stays null.
                errorit("writeDatasetsSelectedXml, Exception: " + e);
            }

            traceit("<< writeDatasetsSelectedXml");
        }

		return lFilePath;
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
