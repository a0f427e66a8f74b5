/*
 * Holds an integer result code that is set once at construction.
 */
package app.transfer;

public abstract class ResultCode {
	private int code;

	ResultCode(int code) {this.code = code;}

	int getCode() {return this.code;}
}
