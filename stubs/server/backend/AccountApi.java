// Stands in for the app's backend hosts: the endpoints of profile edits, uploads, feedback suggestions.
package backend;

final class AccountApi {
	static void register() {
	}
}
