// Stand-in for the vendor backend, its codes for staff, branch shops, shop card, stock, clearing data, backups (issue 12).
package standin;

import standin.Store.Shop;

class Staffing implements Backend.Area {
	private final Backend backend;

	Staffing(Backend backend) {
		this.backend = backend;
	}

	@Override
	public String answer(String path, String code, Form f, String base) {
		return null;
	}
}
