package com.lanmetra.thechurchapp.handlers.playlist;

import com.lanmetra.thechurchapp.api.ResponseParser;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;

import org.xml.sax.SAXException;

/** Reads a playlist feed in XML (PlaylistUtil's form) into its PlaylistHandler. */
public class PlaylistParser implements ResponseParser {
    @Override
    public void parse(String data, CommonHandler handler) throws SAXException {
        java.util.ArrayList<PlaylistItem> playlist = PlaylistUtil.deserializePlaylistFromLegacyXML(data);
        if (playlist == null) throw new SAXException("Unreadable playlist");
        ((PlaylistHandler) handler).playlist = playlist;
    }
}
