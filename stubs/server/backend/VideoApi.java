// Stands in for the app's backend hosts: the endpoints of videos, history, video favourites.
package backend;

final class VideoApi {
	static void register() {
	}
}
