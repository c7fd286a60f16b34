package com.prirotia.media;

public final class R{
    private R(){}
}
