// Stand-in for processing.video.MovieMaker, the old QuickTime video library's movie writer. No
// registry serves that library and QuickTime cannot run here. The sketch only declares a field of
// this type and calls none of its members, so this class holds none.
package processing.video;

public class MovieMaker {
}
