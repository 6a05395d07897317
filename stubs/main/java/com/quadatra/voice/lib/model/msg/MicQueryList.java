package com.quadatra.voice.lib.model.msg;

/**
 * Stand-in for the voice library's mic list query (command 15, outside code that no registry
 * serves): it asks about the room the client is logged in to.
 */
public class MicQueryList {
}
