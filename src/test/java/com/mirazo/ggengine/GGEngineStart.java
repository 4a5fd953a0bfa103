package com.mirazo.ggengine;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Android's part and no more. Run alone with `mvn -B test -Dtest=GGEngineStart`;
 * it prints the log, start-up and the engine's lines.
 */
public class GGEngineStart extends GameTestBase {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        putMainFile(MAIN_FILE_SIZE);
        startGame();
        System.out.println("Shown: " + view());
        createSurface();
        drawFrame();
    }
}
