package com.elbeno.copymydata.commandserver;

/**
 * Describes one file within a batch transfer.
 */
class EMFileMetaData
{
    public int mTotalFiles;                   // total files in a batch
    /**
     * This number is taken against mTotalFiles.
     */
    public int mCurrentFileNumber;            // current file number
    public long mSize;
    public String mFileName;
    public int mDataType;
    public String mSourceFilePath;
 }
