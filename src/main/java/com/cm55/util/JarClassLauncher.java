/*
 * Runs the static main method of a named class inside a new URLClassLoader. Callers add
 * directories and files with the fluent add methods and optionally set arguments. start then
 * builds the loader from those entries followed by the calling class's own classpath, makes it the
 * thread's context loader and invokes main. The loader's parent is the parent of the calling
 * class's loader, so application classes are loaded again by the new loader rather than shared.
 */
package com.cm55.util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

/**
 * <p>
 * 複数のjarファイル、アプリエントリーポイントなどを指定し、このアプリ自身とは独立のクラスローダを用意し、
 * 指定されたエントリーポイント（static main(String[])メソッド）
 * を実行させる場合に用いる。
 * </p><p>
 * コマンドラインでの起動ではなく、このアプリからエントリーポイントのmainメソッドを実行したい場合に用いる。
 * </p><p>
 * クラスローダはこのアプリのクラスローダの親を親ローダとして、このアプリのクラスパス、および指定されたjarファイルパスを
 * クラスパスとして構築される。構築後、スレッドコンテクストローダを変更し、
 * 指定されたmainメソッドを呼び出す。
 * </p>
 */
public class JarClassLauncher {

  // クラスローダ実行を実行する親のクラス
  private Class callingClass;

  // クラスローダが実行するmainのあるクラス
  private String mainClassName;

  // mainへ渡す引数
  private String[] args = new String[0];

  // これは読み込むべきURLリスト
  private ArrayList<URL> classPath = new ArrayList<URL>();

  /**
   * コンストラクタ。
   *
   * @param cClass
   *            実行する親クラス
   * @param mainMethodClass
   *            mainを実行するクラスの名前。
   */
  public JarClassLauncher(Class cClass, String mainMethodClass) {
    callingClass = cClass;
    mainClassName = mainMethodClass;
  }

  /**
   * 引数を設定する。
   *
   * @param args
   *            引数の文字列配列。nullを指定してはならない。
   */
  public void setArgs(String[] args) {
    this.args = args;
  }

  /**
   * クラスローダが参照するクラスファイルの位置としてディレクトリを追加する。
   *
   * @param file
   *            クラスローダが利用するクラスファイルのあるディレクトリ。
   */
  public JarClassLauncher addDirectory(File file) throws Exception {
    classPath.add(toUrl(file, true));
    return this;
  }

  /**
   * 指定されたディレクトリ下のファイルをクラスパスに追加する。
   * 
   * @param dir
   *            対象ディレクトリ
   * @param recursive
   *            サブディレクトリも対象とするか
   */
  public JarClassLauncher addDirectoryContents(File dir, boolean recursive) throws Exception {
    // dir must be an existing, readable directory, since listFiles returns null otherwise; every
    // plain file is added, not only jar files.
    for (File file: dir.listFiles()) {
      if (file.isDirectory()) {
        if (recursive) addDirectoryContents(file, true);
      } else {
        classPath.add(toUrl(file, false));
      }
    }
    return this;
  }
  
  /**
   * クラスローダが参照するクラスファイルの位置を追加する。
   *
   * @param jarFiles
   *            クラスローダが利用するクラスファイル一覧。
   */
  public JarClassLauncher addJarFiles(File jarFiles[]) throws Exception {
    for (File jarFile : jarFiles) {
      classPath.add(toUrl(jarFile, false));
    }
    return this;
  }

  /**
   * クラスローダの構築後、指定されたmainメソッドを実行する。
   *
   */
  public void start() {
    try {
      ClassLoader classLoader = createClassLoader();
      Class startClass = classLoader.loadClass(mainClassName);
      // main must be declared in this class itself and be static, since it is invoked with a null
      // receiver; the context loader is switched before the call and is not restored.
      Method method = startClass.getDeclaredMethod("main", new Class[] { String[].class });
      Thread.currentThread().setContextClassLoader(classLoader);
      method.invoke(null, new Object[] { args });
    } catch (Exception ex) {
      // Any failure, including an exception thrown from main, prints the trace and ends the whole
      // JVM with status 1.
      ex.printStackTrace();
      System.exit(1);
    }
  }

  private ClassLoader createClassLoader() throws Exception {
    ClassLoader mainLoader = callingClass.getClassLoader();

    // 自クラスローダがURLClassLoaderならば、そのクラスパスを利用する。そうでなければ、カレントディレクトリをクラスパスとする。
    URL[] mainUrls;
    // Entries added by the caller come before these, so a class present in both is found in the
    // added entries first.
    if (mainLoader instanceof URLClassLoader) {
      mainUrls = ((URLClassLoader) mainLoader).getURLs();
    } else {
      mainUrls = new URL[] { new File(".").toURI().toURL() };
    }
    for (int i = 0; i < mainUrls.length; i++) {
      classPath.add(mainUrls[i]);
    }

    // 子クラスローダを作成、クラスパスとしてURLを指定する。
    return new URLClassLoader(classPath.toArray(new URL[0]), mainLoader.getParent()) {
      // Native library lookup goes to the overridable findLibrary hook; its default null leaves
      // the JVM's normal library search in place.
      protected String findLibrary(String libname) {
        return JarClassLauncher.this.findLibrary(libname);
      }
    };
  }

  /**
   * Builds a file URL from the absolute path: C:\lib\a.jar becomes /C:/lib/a.jar and then
   * file:/C:/lib/a.jar. Directories get a trailing slash, which URLClassLoader needs in order to
   * search them as directories instead of opening them as jars.
   */
  private URL toUrl(File file, boolean dir) throws MalformedURLException {
    String filePath = file.getAbsolutePath();
    filePath = filePath.replace('\\', '/');
    if (filePath.charAt(0) != '/') {
      filePath = '/' + filePath;
    }
    if (dir) {
      filePath += "/";
    }
    return new URL("file", null, filePath);
  }

  protected String findLibrary(String libname) {
    return null;
  }
}
