// Stands in for the app's backend hosts: the endpoints of the music index.php calls: songs, likes, search words.
package backend;

final class MusicApi {
	static void register() {
	}
}
