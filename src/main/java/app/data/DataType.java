/*
 * Kinds of data a migrator moves; DataTypeCodes maps each one to a number.
 */
package app.data;

public enum DataType { Hidden, Accessibility, Account, Application, Bookmark, Calendar, CallHistory, Contact, Container, Display, File, Message, Image, Video, SIM, GarviBex }
