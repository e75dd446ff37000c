// Stand-in for the vendor backend, its codes for accounts: renewal orders, admin password, feedback, unregistering, the main device (issue 6).
package standin;

import standin.Store.Shop;

class Accounts implements Backend.Area {
	private final Backend backend;

	Accounts(Backend backend) {
		this.backend = backend;
	}

	@Override
	public String answer(String path, String code, Form f, String base) {
		return null;
	}
}
