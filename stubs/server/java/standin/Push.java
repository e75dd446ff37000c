// Stand-in for the vendor backend, its codes for the push channel to the shop's other devices (issue 15).
package standin;

import standin.Store.Shop;

class Push implements Backend.Area {
	private final Backend backend;

	Push(Backend backend) {
		this.backend = backend;
	}

	@Override
	public String answer(String path, String code, Form f, String base) {
		return null;
	}
}
