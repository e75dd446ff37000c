// Stand-in for the vendor backend, its codes for members: member types, the archive, balances, points and their water records (issue 9).
package standin;

import standin.Store.Shop;

class Members implements Backend.Area {
	private final Backend backend;

	Members(Backend backend) {
		this.backend = backend;
	}

	@Override
	public String answer(String path, String code, Form f, String base) {
		return null;
	}
}
