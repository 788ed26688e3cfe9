package com.norsafen.mic_stream_recorder;

public final class R {
    private R() {}
}
