// Stands in for the app's backend hosts: the endpoints of photos, likes, publishing.
package backend;

final class PhotoApi {
	static void register() {
	}
}
