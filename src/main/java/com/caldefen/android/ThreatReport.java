package com.caldefen.android;

import java.util.List;

public final class ThreatReport {

    @c.d.f.b0.b_2("threats")
    public List threats;

}
