// Stand-in for the vendor backend, its codes for seats and ordering: seat states, open seats, bills sent to the kitchen, seat changes and merges (issue 7).
package standin;

import standin.Store.Shop;

class Orders implements Backend.Area {
	private final Backend backend;

	Orders(Backend backend) {
		this.backend = backend;
	}

	@Override
	public String answer(String path, String code, Form f, String base) {
		return null;
	}
}
