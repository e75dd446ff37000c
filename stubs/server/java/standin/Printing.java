// Stand-in for the vendor backend, its codes for printers: network, cloud and Bluetooth printers, bill and dish-runner printer choice (issue 13).
package standin;

import standin.Store.Shop;

class Printing implements Backend.Area {
	private final Backend backend;

	Printing(Backend backend) {
		this.backend = backend;
	}

	@Override
	public String answer(String path, String code, Form f, String base) {
		return null;
	}
}
