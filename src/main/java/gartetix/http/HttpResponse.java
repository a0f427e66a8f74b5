/*
 * Carries a response's headers and body bytes plus numeric summary fields (length, mean, median,
 * minimum, maximum, variance, standard deviation). Only headers and body come from the
 * constructor. The summary fields stay 0 until their setters are called, so getMean and the other
 * getters return whatever a caller last set.
 */
package gartetix.http;

public class HttpResponse {
    private HttpMessage headers;
    private byte[] body;
    private double variance;

    /**
     * Keeps the given message and array as references; HttpResponseReader passes a fresh array
     * built from its body buffer.
     */
    public HttpResponse(HttpMessage headers, byte[] body) {
        this.headers = headers;
        this.body = body;
    }

    public byte[] getBody() {
        return this.body;
    }
    
    private long length;
    public long getLength() {
    	return this.length;
    }

    private double stdDev;
    public double getStdDev() {
    	return this.stdDev;
    }
    
    public HttpMessage getHeaders() {
        return this.headers;
    }
    
    public double getVariance() {
    	return this.variance;
    }
    
    private double median;
    public double getMedian() {
    	return this.median;
    }

    private double minimum;

    public double getMinimum() {
        return minimum;
    }

    private double maximum;

    public double getMaximum() {
        return maximum;
    }

    private double mean;

    public double getMean() {
        return mean;
    }

    // Setters

    public void setLength(long length) {
        this.length = length;
    }

    public void setStdDev(double stdDev) {
        this.stdDev = stdDev;
    }

    public void setVariance(double variance) {
        this.variance = variance;
    }

    public void setMedian(double median) {
        this.median = median;
    }

    public void setMinimum(double minimum) {
        this.minimum = minimum;
    }

    public void setMaximum(double maximum) {
        this.maximum = maximum;
    }

    public void setMean(double mean) {
        this.mean = mean;
    }
}
