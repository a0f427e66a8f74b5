/*
 * Test support backed by files on external storage. startEventWatcher watches the CMD directory
 * and logs when uievent.txt is modified, while the static methods treat a path as a java
 * Properties file. setProperty and removeProperty each read the whole file through getProperty,
 * change one key and rewrite the whole file, swallowing I/O errors.
 */
package com.elbeno.copymydata.ui;

import android.os.Environment;
import android.os.FileObserver;

import app.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class TestManager 
{

    private final static String TAG = "TestManager";
    private FileObserver observer;

    private static final String UI_EVENT_FILE = "uievent.txt";
    private static final String TEST_PROPERTY_FILE = "test.properties";    
    private static final String CURRENT_PAGE_PROPERTY_KEY = "currentPage";    

    private void startEventWatcher()
    {
        // Watches the external storage root plus /CMD; FileObserver reports names relative to that
        // directory, so onEvent compares against the bare file name.
        File externalAppDir = Environment.getExternalStorageDirectory();
        String uiDir = externalAppDir.toString() + File.separator + "CMD";
        String eventfile = uiDir + File.separator + UI_EVENT_FILE;
        // kept in a field so the observer is not garbage collected while watching
        observer = new FileObserver(uiDir) 
        {

            @Override
            public void onEvent(int event, String path) 
            {
                if (event == FileObserver.MODIFY && path.equals(UI_EVENT_FILE))
                {
                    logit("File Modified");
                    
                }   

            }
        };
        observer.startWatching();        
    }

    public static void setPageInfo(int aIndex)
    {        
        
    }

    /**
     * Returns the loaded properties, an empty set when the file does not exist, or null when
     * reading fails in another way.
     */
    public static Properties getProperty(String path)
    {
    	// open file
    	File configFile = new File(path);
    	Properties pFile = null;
    	try 
    	{
    		FileReader reader = new FileReader(configFile);
    		// set properties
    		pFile = new Properties();
    		pFile.load(reader);
    		reader.close();
    	} 
    	catch (FileNotFoundException e) 
    	{    		
    		// file not found, create properties
    		pFile = new Properties();     		
    	} 
    	catch (IOException e) 
    	{
    		// Null tells setProperty and removeProperty to write nothing, so an unreadable file is
    		// not replaced by one holding a single key.
    		pFile = null;
    	}
    	return pFile;
    }

    /**
     * Read-modify-write: a missing file yields an empty set, so the first call creates a file
     * holding just this key; a FileWriter failure such as a missing parent directory is caught and
     * nothing is written.
     */
    public static void setProperty(String path, String thiskey, String thisvalue)
    {

    	// open file
    	File configFile = new File(path);
    	try 
    	{
    		Properties pFile = getProperty(path);
    		if (pFile != null)
    		{
    			pFile.setProperty(thiskey, thisvalue);
    			// write to file
    			FileWriter writer = new FileWriter(configFile);
    			pFile.store(writer, "");
    			writer.close();
    		}

    	} 
    	catch (FileNotFoundException e) 
    	{
    		// do nothing
    	} 
    	catch (IOException e) 
    	{
    	}
    }

    public static void removeProperty(String path, String thiskey)
    {

        // open file
        File configFile = new File(path);
        try     
        {
            Properties pFile = getProperty(path);
            if (pFile != null)
            {
                // Removing an absent key changes nothing, yet the file is still rewritten, and
                // created if it did not exist.
                pFile.remove(thiskey);
                // write to file
                FileWriter writer = new FileWriter(configFile);
                pFile.store(writer, "");
                writer.close();
            }

        }         
        catch (FileNotFoundException e) 
        {
            // do nothing
        } 
        catch (IOException e) 
        {
        }
    }
	/*
	 * Logging
	 */
	private static void traceit(String aText)
    {
        Logger.trace(TAG,aText);
    }   
    
    private static void logit(String aText)
    {
        Logger.log(TAG,aText);
    }
    
    private static void warnit(String aText)
    {
        Logger.warn(TAG,aText);
    }
    
    private static void errorit(String aText)
    {
        Logger.error(TAG,aText);
    }
}
