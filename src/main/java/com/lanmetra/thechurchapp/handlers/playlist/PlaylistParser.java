package com.lanmetra.thechurchapp.handlers.playlist;

import com.lanmetra.thechurchapp.api.ResponseParser;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.util.StringUtils;

/**
 * Fills a PlaylistHandler's playlist from its feed: a JSON array of items, or the older XML form.
 */
public class PlaylistParser implements ResponseParser {
    @Override
    public void parse(String body, CommonHandler handler) {
        ((PlaylistHandler) handler).playlist = StringUtils.looksLikeXml(body)
                ? PlaylistUtil.deserializePlaylistFromLegacyXML(body) : PlaylistUtil.playlistFromJson(body);
    }
}
