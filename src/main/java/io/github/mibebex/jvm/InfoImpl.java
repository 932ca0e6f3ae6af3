package io.github.mibebex.jvm;

/**
 * Hands each query on to jvm-driver's own JVM information.
 */
class InfoImpl implements Info {

	private static final InfoImpl INSTANCE = new InfoImpl(io.github.toolfactory.jvm.Info.Provider.getInfoInstance());

	private final io.github.toolfactory.jvm.Info delegate;

	private InfoImpl(io.github.toolfactory.jvm.Info delegate) {
		this.delegate = delegate;
	}

	static Info getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean isCompressedOopsOffOn64BitHotspot() {
		return delegate.isCompressedOopsOffOn64BitHotspot();
	}

	@Override
	public boolean isCompressedOopsOffOn64Bit() {
		return delegate.isCompressedOopsOffOn64Bit();
	}

	@Override
	public boolean is32Bit() {
		return delegate.is32Bit();
	}

	@Override
	public boolean is64Bit() {
		return delegate.is64Bit();
	}

	@Override
	public int getVersion() {
		return delegate.getVersion();
	}
}
