// Stand-in for the vendor backend, its codes for the menu: categories, foods, set meals, practices, sold-out, photos (issue 10).
package standin;

import standin.Store.Shop;

class Menu implements Backend.Area {
	private final Backend backend;

	Menu(Backend backend) {
		this.backend = backend;
	}

	@Override
	public String answer(String path, String code, Form f, String base) {
		return null;
	}
}
