package com.prirotia.tts;

public final class R{
    private R(){}
}
