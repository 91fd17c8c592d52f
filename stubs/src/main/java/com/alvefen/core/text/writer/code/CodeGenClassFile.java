// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.text.writer.code;

import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** A Java class file being generated; toString() gives its source. */
public class CodeGenClassFile {
	private final String packageName;
	private final String className;
	private final String superClass;
	private final Set<String> imports = new TreeSet<>();
	private final List<String> interfaces = new ArrayList<>();
	private final List<Method> methods = new ArrayList<>();

	public CodeGenClassFile(String packageName, String className, Class<?> superClass) {
		this.packageName = packageName;
		this.className = className;
		this.superClass = superClass.getSimpleName();
		addImport(superClass);
	}

	public String className() {
		return className;
	}

	public void addImport(Class<?> imported) {
		if (!imported.isPrimitive() && !imported.getPackageName().equals(packageName))
			addImport(imported.getCanonicalName());
	}

	public void addImport(Type<?> type) {
		addImport(((JavaType<?>) type).javaClass());
	}

	private void addImport(String className) {
		if (!className.startsWith("java.lang."))
			imports.add(className);
	}

	public void addImplements(Type<?> type) {
		interfaces.add(((JavaType<?>) type).codeGenTypeString(0));
	}

	public Method addMethod(int modifiers, CodeGenAnnotation.AnnotatedType returnType, String name) {
		addImport(returnType.annotation().className);
		addImport(returnType.type());
		Method method = new Method(Modifier.toString(modifiers) + " @" + returnType.annotation().simpleName() + " "
				+ ((JavaType<?>) returnType.type()).codeGenTypeString(0) + " " + name + "()");
		methods.add(method);
		return method;
	}

	/** Code that goes into the class before its methods, such as constructors. */
	protected void printMembers(TextPrinter out) {
	}

	@Override
	public String toString() {
		TextPrinter out = new TextPrinter().println("package " + packageName + ";").println();
		for (String imported : imports)
			out.println("import " + imported + ";");
		out.println().print("public class " + className + " extends " + superClass);
		if (!interfaces.isEmpty())
			out.print(" implements " + String.join(", ", interfaces));
		out.println(" {").startFormat(null);
		printMembers(out);
		for (Method method : methods) {
			out.println();
			for (CodeGenAnnotation annotation : method.annotations)
				out.println("@" + annotation.simpleName());
			out.println(method.signature + " {").startFormat(null).print(method.code).println().endFormat().println("}");
		}
		return out.endFormat().println("}").toString();
	}

	public final class Method {
		private final String signature;
		private final List<CodeGenAnnotation> annotations = new ArrayList<>();
		private final TextPrinter code = new TextPrinter();

		private Method(String signature) {
			this.signature = signature;
		}

		public Method addAnnotation(CodeGenAnnotation annotation) {
			addImport(annotation.className);
			annotations.add(annotation);
			return this;
		}

		public TextPrinter code() {
			return code;
		}
	}
}
