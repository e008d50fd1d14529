package org.obleria.pkidm;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/** Maps a kind named by a DTO to the factory that makes its object */
public class FactoryRegistry<D, T> {
	private final Function<D, String> kind;
	private final Map<String, Function<D, ? extends T>> factories = new HashMap<>();

	protected FactoryRegistry(Function<D, String> kind) {
		this.kind = kind;
	}

	public void register(String name, Function<D, ? extends T> factory) {
		factories.put(name, factory);
	}

	public boolean isSupported(D dto) {
		return factories.containsKey(kind.apply(dto));
	}

	public T getByDTO(D dto) {
		return factories.get(kind.apply(dto)).apply(dto);
	}
}
