// Stand-in for the vendor backend, its codes for reports, bill queries and the bookkeeping notes (issue 14).
package standin;

import standin.Store.Shop;

class Reports implements Backend.Area {
	private final Backend backend;

	Reports(Backend backend) {
		this.backend = backend;
	}

	@Override
	public String answer(String path, String code, Form f, String base) {
		return null;
	}
}
