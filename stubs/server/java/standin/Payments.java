// Stand-in for the vendor backend, its codes for checkout: payments, receipts, takeaway fees, scan pay (issue 8).
package standin;

import standin.Store.Shop;

class Payments implements Backend.Area {
	private final Backend backend;

	Payments(Backend backend) {
		this.backend = backend;
	}

	@Override
	public String answer(String path, String code, Form f, String base) {
		return null;
	}
}
