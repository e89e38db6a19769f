package com.galrotia.qori.interfaces;

/**
 * Declared by ChannelFragment for a listener it never calls.
 */
public interface TrackComunicator {
}
