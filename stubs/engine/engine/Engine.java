// Stand-in for the game's native engine (libmain.so), which is not rebuilt: what it receives
// over JNI is printed ("engine: ...") and kept in calls; call() reaches Java the way JNI does,
// whatever a member's access.
package engine;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Engine
{
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	/** The platform context the engine got in kdInitNative. */
	public static Object context;
	/** The main window onCreateNative created and realized. */
	public static Object window;

	private Engine() {}

	public static void record(String name, Object... args)
	{
		StringBuilder line = new StringBuilder(name);
		for (Object arg : args)
			line.append(' ').append(arg instanceof Object[] ? Arrays.toString((Object[])arg) : arg);
		System.out.println("engine: " + line);
		calls.add(line.toString());
	}

	/** The calls recorded under name, each without the name. */
	public static List<String> calls(String name)
	{
		List<String> found = new ArrayList<>();
		synchronized (calls)
		{
			for (String call : calls)
				if (call.equals(name) || call.startsWith(name + " "))
					found.add(call.substring(name.length()).trim());
		}
		return found;
	}

	public static void reset()
	{
		calls.clear();
		context = null;
		window = null;
	}

	/** Calls the method of that name and argument count on target (a Class for a static one). */
	@SuppressWarnings("unchecked")
	public static <T> T call(Object target, String name, Object... args)
	{
		Class<?> type = target instanceof Class ? (Class<?>)target : target.getClass();
		for (Class<?> c = type; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length)
				{
					try
					{
						m.setAccessible(true);
						return (T)m.invoke(target instanceof Class ? null : target, args);
					}
					catch (java.lang.reflect.InvocationTargetException e)
					{
						if (e.getCause() instanceof RuntimeException)
							throw (RuntimeException)e.getCause();
						throw new RuntimeException(e.getCause());
					}
					catch (ReflectiveOperationException e)
					{
						throw new RuntimeException(e);
					}
				}
		throw new IllegalArgumentException(type.getName() + " has no " + name + "/" + args.length);
	}

	/** Creates className through its constructor of args.length parameters, whatever its access. */
	@SuppressWarnings("unchecked")
	public static <T> T create(String className, Object... args)
	{
		try
		{
			for (java.lang.reflect.Constructor<?> c : Class.forName(className).getDeclaredConstructors())
				if (c.getParameterCount() == args.length)
				{
					c.setAccessible(true);
					return (T)c.newInstance(args);
				}
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			throw new RuntimeException(e.getCause());
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
		throw new IllegalArgumentException(className + " has no constructor of " + args.length);
	}
}
