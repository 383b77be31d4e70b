package de.brarotro.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;

/** The display loop, widgets, dialogs and view fields, for tests of the views and dialogs without a workbench. */
public final class Ui {
	private static final long TIMEOUT_MS = 10_000;

	private Ui() {
	}

	/** Runs the display's events until the condition holds. */
	public static void spinUntil(final BooleanSupplier condition) {
		final Display display = Display.getDefault();
		final long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
	}

	/** Does the action on the next shell that opens, then closes it, while its opener waits in the shell's loop. */
	public static void onNextShell(final Consumer<Shell> action) {
		final Display display = Display.getDefault();
		final List<Shell> before = Arrays.asList(display.getShells());
		final long end = System.currentTimeMillis() + TIMEOUT_MS;
		display.timerExec(50, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (!before.contains(shell) && shell.isVisible()) {
						try {
							action.accept(shell);
						} finally {
							if (!shell.isDisposed()) {
								shell.close();
							}
						}
						return;
					}
				}
				if (System.currentTimeMillis() < end) {
					display.timerExec(50, this);
				}
			}
		});
	}

	/** The controls of the type below the control, in order. */
	public static <T extends Control> List<T> widgets(final Control root, final Class<T> type) {
		final List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(widgets(child, type));
			}
		}
		return found;
	}

	/** Sets a field of an object, a private one too. */
	public static void set(final Object object, final String name, final Object value) throws ReflectiveOperationException {
		final Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	/** A field of an object, a private one too. */
	@SuppressWarnings("unchecked")
	public static <T> T get(final Object object, final String name) throws ReflectiveOperationException {
		final Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(object);
	}

	/** A view site whose action bars hold a tool bar. */
	public static IViewSite site() {
		final IToolBarManager toolBar = new ToolBarManager();
		final IActionBars bars = (IActionBars) Proxy.newProxyInstance(Ui.class.getClassLoader(),
				new Class<?>[] { IActionBars.class }, (proxy, m, args) -> m.getName().equals("getToolBarManager") ? toolBar : null);
		return (IViewSite) Proxy.newProxyInstance(Ui.class.getClassLoader(), new Class<?>[] { IViewSite.class },
				(proxy, m, args) -> m.getName().equals("getActionBars") ? bars : null);
	}
}
