// Stands in for the app's backend hosts: the endpoints of feedback threads and invitations.
package backend;

final class MessageApi {
	static void register() {
	}
}
