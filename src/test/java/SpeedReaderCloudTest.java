import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import processing.core.PApplet;
import processing.core.PFont;

/** Starts the real sketch under the display, as main() does, with the test's own text. */
public class SpeedReaderCloudTest {

  /**
   * Each test gets a fresh folder as sketch path, so the text file and any recorded frames never
   * mix between tests.
   */
  @TempDir Path dir;
  final speed_reader_cloud sketch = new speed_reader_cloud();

  /** What post() saw after draw(), each time a new word was pulled to the centre. */
  final List<float[]> shown = new CopyOnWriteArrayList<>();
  /**
   * Zero means the sketch has not yet been seen with allDone set.
   */
  volatile int allDoneAt;
  volatile PFont fontAfterDraw;
  volatile float[] heldAfterScramble;

  void start(String text) throws Exception {
    Files.createDirectories(dir.resolve("data"));
    Files.writeString(dir.resolve("data/constitution_a1_s1-3.txt"), text);
    // Registered before runSketch so post() sees the very first frame.
    sketch.registerMethod("post", this);
    PApplet.runSketch(new String[] {"--sketch-path=" + dir, "speed_reader_cloud"}, sketch);
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Polls every 50 ms and fails the test once 60 s have passed.
    long deadline = System.currentTimeMillis() + 60000;
    while (!done.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < deadline, "timed out");
      Thread.sleep(50);
    }
  }

  /** Runs on the animation thread after every draw(). */
  public void post() {
    int n = sketch.nextWord;
    // a frame drawn while word n-1 is the one shown large
    if (n > 0 && n == shown.size()) fontAfterDraw = sketch.g.textFont;
    // Records each word only once, as nextWord moves past it: time, x, y and size targets,
    // attraction, then its width at that size and at one point larger.
    if (n > shown.size()) {
      speed_reader_cloud.Integrator[] word = sketch.wordPosition[n - 1];
      float size = word[2].target;
      // Measuring changes the sketch's current text size; this runs after draw() has finished with
      // it.
      sketch.textSize(size);
      float width = sketch.textWidth(sketch.words[n - 1]);
      sketch.textSize(size + 1);
      shown.add(new float[] {sketch.millis(), word[0].target, word[1].target, size, word[2].attraction,
        width, sketch.textWidth(sketch.words[n - 1])});
    }
    if (sketch.allDone && allDoneAt == 0) allDoneAt = sketch.millis();
    // the first scramble after word 0 was pulled to the centre, while it is still shown large
    if (n == 1 && !sketch.allDone && heldAfterScramble == null && sketch.timer > shown.get(0)[0]) {
      speed_reader_cloud.Integrator[] word = sketch.wordPosition[0];
      heldAfterScramble = new float[] {word[0].target, word[1].target, word[2].target};
    }
  }

  @AfterEach
  void stop() {
    // not exit(): it ends in System.exit, which would take the test JVM with it
    sketch.noLoop();
  }

  @Test
  void readsWordsAndGivesEachItsDelay() throws Exception {
    start("Go far, then stop. Wait; rest,\n\nEnd  \tnow\n");
    waitFor(() -> sketch.frameCount > 1);
    assertArrayEquals(new String[] {"Go", "far,", "then", "stop.", "Wait;", "rest,", "End", "now"}, sketch.words);
    // short word floor, comma, plain, period, other punctuation, line end over a comma, plain, line end
    int[] delays = {150, 500 + 275, 275, 1000 + 352, 250 + 352, 1000 + 352, 200, 1000 + 200};
    assertArrayEquals(delays, sketch.wordDelay);
    assertEquals(Arrays.stream(delays).sum(), sketch.totalDur);
  }

  @Test
  void pullsEachWordToTheCentreInTurnAfterTheIntro() throws Exception {
    start("Go extraordinarily\n");
    waitFor(() -> allDoneAt > 0);
    assertEquals(2, shown.size());
    float[] first = shown.get(0), second = shown.get(1);
    assertTrue(first[0] >= 5000, "first word before the end of the intro");
    // At 255 pt the y target is 300 + 255 / 4 = 363.75.
    assertArrayEquals(new float[] {400, 300 + 255 / 4f, 255, .3f}, Arrays.copyOfRange(first, 1, 5));
    assertTrue(second[0] - first[0] > sketch.wordDelay[0]);
    // too wide at 255 pt: the largest size that fits 90% of the width
    float size = second[3];
    // 720 is 90% of the 800 px width: the word fits at this size but not at one point more.
    assertTrue(size < 255 && second[5] <= 720 && second[6] > 720, "size " + size);
    assertArrayEquals(new float[] {400, 300 + size / 4, .3f}, new float[] {second[1], second[2], second[4]});
    assertTrue(allDoneAt - second[0] > sketch.wordDelay[1]);
    // each word sent back to the cloud; the scramble has moved the earlier ones on since
    for (speed_reader_cloud.Integrator[] word : sketch.wordPosition) assertEquals(.04f, word[2].attraction);
    assertEquals(24, sketch.wordPosition[1][2].target);
    assertEquals(2, sketch.nextWord);
  }

  @Test
  void drawsTheWordShownLargeLast() throws Exception {
    start("Go on\n");
    waitFor(() -> fontAfterDraw != null);
    assertSame(sketch.fontHuge, fontAfterDraw);
  }

  @Test
  void scrambleLeavesTheWordShownLargeInTheCentre() throws Exception {
    start("Patiently\n"); // held twice its 1672 ms, longer than the scramble's pause
    waitFor(() -> heldAfterScramble != null);
    float size = shown.get(0)[3];
    assertArrayEquals(new float[] {400, 300 + size / 4, size}, heldAfterScramble);
  }

  @Test
  void recordingSavesEveryFrameAsTga() throws Exception {
    // Set before start so the first frame is saved too.
    sketch.recording = true;
    start("Go\n");
    // Waiting for frame 3 makes sure frame 1 has been fully written.
    waitFor(() -> Files.exists(dir.resolve("poem-0003.tga")));
    ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(dir.resolve("poem-0001.tga"))).order(ByteOrder.LITTLE_ENDIAN);
    // In a TGA header, bytes 12 and 14 hold the width and height as little-endian shorts.
    assertEquals(800, header.getShort(12));
    assertEquals(600, header.getShort(14));
  }

  @Test
  void integratorSettlesOnItsTarget() {
    // Needs only an enclosing sketch instance; this test never starts the sketch.
    speed_reader_cloud.Integrator value = sketch.new Integrator(10);
    value.target(100);
    for (int i = 0; i < 500; i++) value.update();
    assertEquals(100, value.value, .01f);
    // One more update must not move it off the target.
    value.update();
    assertEquals(100, value.value, .01f);
  }
}
