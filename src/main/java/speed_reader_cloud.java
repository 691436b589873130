import processing.core.PApplet;
import processing.core.PFont;
import processing.video.MovieMaker;

// words poem animation

public class speed_reader_cloud extends PApplet {

  Integrator wordPosition[][]; // x, y, size for every word
  
  float minAttraction = .04f, maxAttraction = .3f;
  int renderFramerate = 30, finalFramerate = 30;
  /**
   * Ratio of final to render frame rate; with both at 30 it is 1.0 and every delay below keeps its
   * nominal milliseconds.
   */
  float timeScale = finalFramerate / PApplet.parseFloat(renderFramerate);
  int timer = 0, timeDelay = (int) (100 * timeScale), introDur = (int) (5000 * timeScale);
  
  String[] lines, words;
  
  PFont fontBig, fontSmall, fontHuge;
  
  float maxTextSize = 255;
  int smallTextOpacity = 75;
  
  int nextWord = 0;
  
  int wordTimer = 0, totalDur = 0;
  int wordDelay[];
  
  boolean intro = true;
  boolean allDone = false;

  public void settings() {
    size(800, 600, "processing.opengl.PGraphicsOpenGL");
    smooth();
  }

  public void setup() {
    frameRate(renderFramerate);
    background(0);
  
    // load text
    randomSeed(3);
    lines = loadStrings("constitution_a1_s1-3.txt");

  
    // count words
    int wordCount = 0;
    for (int line=0; line<lines.length; line++) {
      String[] wordsInLine = splitTokens(lines[line]);
      for (int word=0; word<wordsInLine.length; word++) {
        wordCount++;
      }
    }
  
    println("word count: " + wordCount);
    words = new String[wordCount];
    wordPosition = new Integrator[wordCount][3];
    wordDelay = new int[wordCount];
    
    int wordCounter = 0;
    for (int line=0; line<lines.length; line++) {
      String[] wordsInLine = splitTokens(lines[line]);
      for (int word=0; word<wordsInLine.length; word++) {
        words[wordCounter] = wordsInLine[word];
        
        // get end-of-phrase delays
        int rawDelay = 0;
        // The last word on a line always gets the 1000 ms pause, whatever punctuation it ends
        // with.
        if (word == wordsInLine.length - 1) rawDelay = 1000;
        else if (match(words[wordCounter], "[,]") != null) rawDelay = 500;
        else if (match(words[wordCounter], "[.]") != null) rawDelay = 1000;
        else if (match(words[wordCounter], "\\p{Punct}") != null) rawDelay = 250;
        
        // measure word length to decide how long it sits (WPM)
        wordDelay[wordCounter] = (int) (timeScale * (rawDelay + (int)
      (max(150, 60 * pow(words[wordCounter].length(), 1.1f)))));
      totalDur += wordDelay[wordCounter];
      
      wordCounter ++;
      }
    }
    // Prints minutes:seconds, so a totalDur of 95000 shows as "1:35".
    println("est. duration: " + (totalDur / 60000) + ":" + nf((totalDur / 1000) % 60, 2));
  
    
    // init word positions
    for (int i=0; i<wordPosition.length; i++) {
      wordPosition[i][0] = new Integrator(width / 2);
      wordPosition[i][1] = new Integrator(height / 2);
      wordPosition[i][2] = new Integrator(10);
    }
    
    // font setup
    fontBig = loadFont("Helvetica-Bold-72.vlw");
    fontSmall = loadFont("Helvetica-Bold-12.vlw");
    fontHuge = loadFont("Helvetica-Bold-255.vlw");
    textFont(fontSmall, 12);
    textMode(MODEL);
    textAlign(CENTER);
  }

  boolean recording = false;
  MovieMaker movieOut;
  
  public void draw() {
  
    fill(0, 200);
    noStroke();
    rect(0, 0, width, height);
    
    // update positions
    for (int i=0; i<wordPosition.length; i++) {
      wordPosition[i][0].update();
      wordPosition[i][1].update();
      wordPosition[i][2].update();
    }
    
    // draw words
    for (int i=0; i<words.length; i++) {
      // Walks every word once, starting just after the current slot, so the word at nextWord-1
      // is drawn last and lands on top of the cloud.
      int index = (nextWord + i) % words.length;
      // This is the word currently shown large; with nextWord at 0 no index equals -1, so
      // during the intro every word is drawn small.
      if (index == nextWord-1) {
        fill(255, 255);
        textFont(fontHuge, wordPosition[index][2].value);
      } else {
        fill(255, smallTextOpacity);
        textFont(fontSmall, wordPosition[index][2].value);
      }
      text(words[index], wordPosition[index][0].value, wordPosition[index][1].value);
    }
    
    // scramble words
    if (millis() - timer > timeDelay) {
      for (int i=0; i<wordPosition.length; i++) {
        // if word already been displayed, don't yank it out
        if (nextWord > 0 && i == nextWord - 1) continue;
        
        float curX = wordPosition[i][0].value;
        float curY = wordPosition[i][1].value;
        float force = 100;
        if (intro) {
          // During the intro the scramble runs at most every 2 s and spreads words over half the
          // window height.
          if (timeDelay < (2000 * timeScale)) timeDelay = (int) (2000 * timeScale);  // don't animate too fast during intro
          force = height / 2;
        } else timeDelay = (int) (random(2000, 4000) * timeScale); // slow down after the intro
        
        wordPosition[i][0].target(constrain(curX + random(-force, force), 0, width));
        wordPosition[i][1].target(constrain(curY + random(-force, force), 0, height));
        wordPosition[i][2].target(random(4, 14));
      }
      timer = millis();
    }
    
    // after intro, display each word in turn, then move on to the next one once that word
      // has been displayed for its delay in milliseconds
    if (millis() > introDur) {
      intro = false; 
      
      // display first word after intro
      if (nextWord == 0) {
        // find largest size at which word fits in window, measured in the font it is drawn in
        float curSize = maxTextSize;
        textFont(fontHuge, curSize);
        while(textWidth(words[nextWord]) > width * .9f) {
          textSize(--curSize);
        }
        wordPosition[nextWord][0].target(width / 2);
        wordPosition[nextWord][1].target(height / 2 + curSize / 4);
        wordPosition[nextWord][2].target(curSize);
        wordPosition[nextWord][0].attraction = maxAttraction;
        wordPosition[nextWord][1].attraction = maxAttraction;
        wordPosition[nextWord][2].attraction = maxAttraction;
        nextWord ++;
        
        // The first word's delay is added here, and the check below also compares against that
        // delay, so the first word stays up about twice as long.
        wordTimer = millis() + wordDelay[0];
        
        // finish up the word if its time
      } else if (millis() - wordTimer > wordDelay[nextWord - 1]) {
        wordPosition[nextWord - 1][2].target(24);
        wordPosition[nextWord - 1][0].attraction = minAttraction;
        wordPosition[nextWord - 1][1].attraction = minAttraction;
        wordPosition[nextWord - 1][2].attraction = minAttraction;
        
        // After the last word nothing new is picked, but the timer still resets, so this branch
        // keeps firing.
        if (nextWord == words.length) allDone = true;
        
        // pick next word
        if (!allDone) {
          // find largest size at which word fits in window
          float curSize = maxTextSize;
          textSize(curSize);
          // Shrinks the size one point at a time from 255 until the word fits within 90% of the
          // window width.
          while(textWidth(words[nextWord]) > width * .9f) {
            textSize(--curSize);
          }
          // target center of window, shifted down by a quarter of the size
          // since the text is placed on its baseline
          wordPosition[nextWord][2].target(curSize);
          wordPosition[nextWord][0].target(width / 2);
          wordPosition[nextWord][1].target(height / 2 + curSize / 4);
          wordPosition[nextWord][0].attraction = maxAttraction;
          wordPosition[nextWord][1].attraction = maxAttraction;
          wordPosition[nextWord][2].attraction = maxAttraction;
          nextWord++;
        }
        
        // set the timer to check
        wordTimer = millis();
      }
    }
    if (recording) saveFrame("poem-####.tga");
  }
  
  
  /**
   * A damped spring: each update pulls the value toward the target in proportion to the distance.
   * Higher attraction means a faster approach.
   */
  class Integrator {
    
    final float DAMPING = 0.5f;
    /**
     * The default pull is the slow one, so words drift unless they are given maxAttraction.
     */
    final float ATTRACTION = minAttraction;
    
    float value;
    float vel;
    float accel;
    float force;
    float mass = 1;
    float damping = DAMPING;
    float attraction = ATTRACTION;
    
    boolean targeting;
    float target;

    Integrator() {
    }

    Integrator(float value) {
      this.value = value;
    }
    
    Integrator(float value, float damping, float attraction) {
      this.value = value;
      this.damping = damping;
      this.attraction = attraction;
    }
    
    public void set(float v) {
      value = v;
    }
    
    public void update() {
      if (targeting) {
        force += attraction * (target - value);
      }

      accel = force / mass;
      // Halves the velocity every frame, which keeps the movement from overshooting for long.
      vel = (vel + accel) * damping;
      value += vel;
      // Force is cleared each frame, so only the target pull acts in the next update.
      force = 0;
    }
    
    public void target(float t) {
      targeting = true;
      target = t;
    }
    
    public void noTarget() {
      targeting = false;
    }
    
  }
  
  public void exit() {
    super.exit();
  }
  
  static public void main(String args[]) {
    PApplet.main(new String[] { "speed_reader_cloud" });
  }
  
}
