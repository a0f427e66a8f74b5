/*
 * Message kinds; Message.parse only ever builds Command and Version messages.
 */
package app.network;

public enum MessageType {
    None,
    Command,
    Version
}
