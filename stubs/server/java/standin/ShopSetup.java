// Stand-in for the vendor backend, its codes for seats and floors, pay types, QR ordering, reservations, must-order foods, mini-program orders (issue 11).
package standin;

import standin.Store.Shop;

class ShopSetup implements Backend.Area {
	private final Backend backend;

	ShopSetup(Backend backend) {
		this.backend = backend;
	}

	@Override
	public String answer(String path, String code, Form f, String base) {
		return null;
	}
}
