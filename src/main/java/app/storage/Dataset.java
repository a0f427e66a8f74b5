/*
 * Holds a dataset id and its size in bytes, and lets Android pass an instance between components
 * as a Parcel.
 */
package app.storage;

import android.os.Parcel;
import android.os.Parcelable;

public class Dataset implements Parcelable {

    /**
     * Android uses this creator to rebuild instances from a Parcel and to allocate typed arrays of
     * them.
     */
    public static final Parcelable.Creator<Dataset> CREATOR = new Parcelable.Creator<Dataset>() {

        @Override
        public Dataset createFromParcel(final Parcel src) {
            return new Dataset(src);
        }

        @Override
        public Dataset[] newArray(final int size) {
            return new Dataset[size];
        }
    };
    private String datasetId;
    private long size;

    public Dataset() {
        this.datasetId = null;
        this.size = 0;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, the string first and then the long;
     * changing only one of the two orders would misread the data.
     */
    protected Dataset(final Parcel src) {
        this.datasetId = src.readString();
        this.size = src.readLong();
    }

    public String getDatasetId() {
        return this.datasetId;
    }

    public long getSize() {
        return this.size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setDatasetId(final String id) {
        this.datasetId = id;
    }

    public void setSize(final long size) {
        this.size = size;
    }

    @Override
    public String toString() {
        // The size is printed in quotes too, for example Dataset{id='x', size='42'}.
        return "Dataset{" +
            "id='" + this.datasetId + '\'' +
            ", size='" + this.size + '\'' +
            '}';
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.datasetId);
        dest.writeLong(this.size);
    }
}
