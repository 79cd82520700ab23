// Stands in for the app's backend hosts: the endpoints of lesson and venue details, cards, collections.
package backend;

final class VenueApi {
	static void register() {
	}
}
