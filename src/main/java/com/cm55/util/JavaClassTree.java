/*
 * Builds a tree of package and class nodes from the class files under a directory or inside a jar,
 * sorts each level, and indexes classes by simple name for exact and similar-name lookup. A
 * constructor reads the location and fills a local root through addDirectory or addJar.
 * sortAndIndex then sorts it, fills classNodeMap, and only afterwards stores it in the root field.
 * findNode resolves dotted names by walking the tree, findClassNodes reads the map, and
 * findSimilar builds the bigram nameIndex on its first call.
 */
package com.cm55.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

@Bean
public class JavaClassTree implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final Logger log = LogFactory2.getLogger(JavaClassTree.class);

  private static JavaClassTree cachedInstance;

  public static synchronized JavaClassTree getInstance(Class<?> sampleClass) {
    // The first tree built is kept and returned on every later call, whatever sampleClass is
    // passed then. That tree holds top-level and named inner classes but no anonymous ones.
    if (cachedInstance != null) return cachedInstance;
    return cachedInstance = new JavaClassTree(sampleClass, EnumSet.of(InnerMode.INNER));
  }

  public static enum InnerMode {
    INNER, ANONYMOUS
  }

  PackageNode root;

  /**
   * Maps a simple class name ("Foo" or "Outer$Inner") to every class node with that name, across
   * packages.
   */
  private Map<String, ArrayList<ClassNode>> classNodeMap = new HashMap<String, ArrayList<ClassNode>>();

  /**
   * Built on first use by findSimilar; because it is transient, a deserialized tree has null here
   * and rebuilds it.
   */
  private transient BigramIndex<ClassNode> nameIndex;

  public JavaClassTree(Class<?> sampleClass, EnumSet<InnerMode> types) {
    this(types, CodeLocation.getLocation(sampleClass));
  }

  public JavaClassTree(EnumSet<InnerMode> types, URL url) {
    this(types, CodeLocation.toFile(url));
    if (log.isTraceEnabled())
      log.trace("JavaClassTree whereAmI:" + url);
  }

  public JavaClassTree(EnumSet<InnerMode> types, File file) {
    PackageNode root = new PackageNode("");
    // A directory is walked file by file and anything else is opened as a jar. A file that cannot
    // be opened as one leaves the tree empty.
    if (file.isDirectory()) {
      addDirectory(types, root, file);
    } else {
      addJar(types, root, file);
    }
    sortAndIndex(root);
  }

  // 指定されたルートディレクトリ内のファイルを操作する
  private static void addDirectory(EnumSet<InnerMode> types, PackageNode parentNode, File parentFile) {
    // 現在のパスのノードの内容を、分解して登録する
    if (log.isTraceEnabled())
      log.trace("fileTree " + parentNode + "," + parentFile);

    if (!parentFile.isDirectory())
      return;
    String[] names = parentFile.list();
    for (String name : names) {
      File file = new File(parentFile, name);
      if (file.isDirectory()) {
        PackageNode childNode = new PackageNode(name);
        parentNode.addChild(childNode);
        addDirectory(types, childNode, new File(parentFile, name));
      } else {
        if (!isClassFile(types, name))
          continue;
        int length = name.length();
        // Drops the 6 characters of ".class", so "Foo$Bar.class" becomes node "Foo$Bar".
        Node childNode = new ClassNode(name.substring(0, length - 6));
        parentNode.addChild(childNode);
      }
    }
  }

  private static boolean isClassFile(EnumSet<InnerMode> types, String classFileName) {
    // クラスファイル以外は除外
    if (!classFileName.endsWith(".class"))
      return false;

    // $がなければメインのクラスファイルである
    int lastDollerIndex = classFileName.lastIndexOf('$');
    if (lastDollerIndex < 0)
      return true;

    // $を含むものを除外する
    if (!types.contains(InnerMode.INNER))
      return false;
    // A digit right after the last '$' marks a numbered anonymous class, as in "Outer$1", while
    // "Outer$Inner" is a named one. Anonymous classes need both INNER and ANONYMOUS, because the
    // INNER test comes first.
    boolean notAnonymous = !Character.isDigit(classFileName.charAt(lastDollerIndex + 1));
    // 名前付きクラス定義である
    if (notAnonymous)
      return true;

    // 匿名クラス。匿名クラスを除外する
    if (!types.contains(InnerMode.ANONYMOUS))
      return false;

    return true;
  }

  private static void addJar(EnumSet<InnerMode> types, PackageNode root, File jarFileFile) {
    if (log.isTraceEnabled())
      log.trace("jarTree " + jarFileFile);
    JarFile jarFile = null;
    try {
      jarFile = new JarFile(jarFileFile);
    } catch (IOException ex) {
      return;
    }

    Map<String, PackageNode> map = new HashMap<String, PackageNode>();

    Enumeration e = jarFile.entries();
    while (e.hasMoreElements()) {
      // Entry names use '/' separators, e.g. "com/cm55/util/Foo.class"; directory entries don't
      // end in .class and are dropped here.
      String fq = e.nextElement().toString();
      if (!isClassFile(types, fq))
        continue;
      fq = fq.substring(0, fq.length() - 6);
      // query.Original/SearchResult$Entry
      int lastSlash = fq.lastIndexOf('/');
      if (lastSlash < 0) {
        ClassNode classNode = new ClassNode(fq);
        root.addChild(classNode);
        continue;
      } else {
        // resolvePackage returns the node for a slash path, creating and linking missing ancestors
        // first by recursing on the prefix. map caches every path made, so a package shared by
        // several entries gets a single node. For "com/cm55/util" it resolves "com/cm55", then
        // "com" under root.
        PackageNode packageNode = new Object() {
          PackageNode resolvePackage(String path) {
            PackageNode node = map.get(path);
            if (node != null)
              return node;

            PackageNode parent;
            PackageNode child;

            int index = path.lastIndexOf('/');
            if (index < 0) {
              parent = root;
              child = new PackageNode(path);
            } else {
              parent = resolvePackage(path.substring(0, index));
              child = new PackageNode(path.substring(index + 1));
            }
            parent.addChild(child);
            map.put(path, child);
            return child;
          }
        }.resolvePackage(fq.substring(0, lastSlash));
        packageNode.addChild(new ClassNode(fq.substring(lastSlash + 1)));
      }
    }
    try {
      jarFile.close();
    } catch (IOException ex) {
    }
  }

  private void sortAndIndex(PackageNode root) {
    // Packages come before classes, and within each kind nodes are ordered by String.compareTo of
    // their names.
    final Comparator<Node> comp = new Comparator<Node>() {
      @Override
      public int compare(Node aNode, Node bNode) {
        final boolean aIsP = aNode instanceof PackageNode;
        final boolean bIsP = bNode instanceof PackageNode;
        if (aIsP && bIsP) {
          return aNode.getName().compareTo(bNode.getName());
        } else if (aIsP) {
          return -1;
        } else if (bIsP) {
          return 1;
        }
        return aNode.getName().compareTo(bNode.getName());
      }
    };

    // 再帰的にソート
    new Object() {
      public void sortRecursively(Node node) {
        node.sortChildren(comp);
        for (Node child : node.getChildren())
          sortRecursively(child);
      }
    }.sortRecursively(root);

    // 再帰的にインデックス
    new Object() {
      public void indexClasses(Node node) {
        if (node instanceof PackageNode) {
          for (Node child : node.getChildren())
            indexClasses(child);
          return;
        }
        ArrayList<ClassNode> list = classNodeMap.get(node.name);
        if (list == null) {
          list = new ArrayList<ClassNode>();
          classNodeMap.put(node.name, list);
        }
        list.add((ClassNode)node);
      }
    }.indexClasses(root);

    // root is assigned only after sorting and indexing, so getRoot returns null until the
    // constructor finishes.
    this.root = root;
  }

  @Bean
  public static abstract class Node implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Node parent;

    protected List<Node> children;

    private String name;

    private Node(String name) {
      this.name = name;
      children = new ArrayList<Node>();
    }

    public Node getParent() {
      return parent;
    }

    public void addChild(Node child) {
      // A node belongs to one parent; this is checked only when assertions are enabled.
      assert child.parent == null;
      child.parent = this;
      children.add(child);
    }

    public int getChildCount() {
      return children.size();
    }

    public List<Node> getChildren() {
      return children;
    }

    public Node getChild(int index) {
      return children.get(index);
    }

    public void sortChildren(Comparator<Node> comp) {
      Collections.sort(children, comp);
    }

    public String getName() {
      return name;
    }

    @Override
    public String toString() {
      // The root's name is empty, so paths start with a slash: "/com/cm55/util/Foo".
      if (parent == null)
        return name;
      return parent.toString() + "/" + name;
    }

    public String getDottedName() {
      if (parent == null)
        return name;
      String parentStr = parent.getDottedName();
      // The empty root name is left out, giving "com.cm55.util.Foo" rather than a leading dot.
      if (parentStr.length() == 0)
        return name;
      return parentStr + "." + name;
    }

    public Node findChild(String fq) {
      if (log.isTraceEnabled())
        log.trace("findNode " + name + "," + fq);

      String findName;
      // Only the segment before the first dot is matched here; the rest is resolved by the
      // matching child, so "cm55.util.Foo" goes to child "cm55" with "util.Foo". The first child
      // with that name wins with no backtracking, and since packages sort first, a package beats a
      // same-named class.
      int dotIndex = fq.indexOf('.');
      if (dotIndex >= 0) {
        findName = fq.substring(0, dotIndex);
      } else {
        findName = fq;
      }

      for (Node aChild : getChildren()) {
        if (log.isTraceEnabled())
          log.trace("childName " + aChild.name + ", " + findName);
        if (!aChild.name.equals(findName))
          continue;
        // マッチ条件に有るもの

        // .が途中に無ければこのノードで解決
        if (dotIndex < 0)
          return aChild;

        // その子供に行く
        return aChild.findChild(fq.substring(dotIndex + 1));
      }
      // 無いものはnull
      return null;
    }
  }

  @Bean
  public static class PackageNode extends Node {

    private static final long serialVersionUID = 1L;

    private PackageNode(String name) {
      super(name);
    }
  }

  @Bean
  public static class ClassNode extends Node {

    private static final long serialVersionUID = 1L;

    private ClassNode(String name) {
      super(name);
    }
  }

  public PackageNode getRoot() {
    return root;
  }

  /**
   * 
   * @param name
   *          name of class
   * @return array of ClassNode. if there are no nodes, return empty array.
   */
  public ClassNode[] findClassNodes(String name) {
    ArrayList<ClassNode> list = classNodeMap.get(name);
    if (list == null)
      return new ClassNode[0];
    return list.toArray(new ClassNode[0]);
  }

  public Node[] findNodes(String[] fqs) {
    Node[] nodes = new Node[fqs.length];
    for (int i = 0; i < fqs.length; i++) {
      // Names that resolve to nothing stay null in the result.
      nodes[i] = root.findChild(fqs[i]);
    }
    return nodes;
  }

  public Node findNode(String fq) {
    Node[] nodes = findNodes(new String[] { fq });
    return nodes[0];
  }

  public void dump(final PrintStream out) {
    new Object() {
      public void printNode(Node node) {
        // Prints slash paths depth first in sorted order, each package before its contents; the
        // root itself prints as an empty line.
        out.println("" + node);
        if (node instanceof ClassNode)
          return;
        PackageNode pNode = (PackageNode)node;
        for (Node child : pNode.getChildren())
          printNode(child);
      }
    }.printNode(root);
  }

  public Set<ClassNode> findSimilar(String s) {
    if (nameIndex == null) {
      nameIndex = new BigramIndex<ClassNode>();
      new Object() {
        void indexNode(Node node) {
          if (node instanceof PackageNode) {
            for (Node child : node.getChildren())
              indexNode(child);
            return;
          }
          // Names are lowercased here and queries below, so matching ignores case. The default
          // constructor puts the index in mono mode, so single characters count as well as pairs.
          JavaClassTree.this.nameIndex.register(node.name.toLowerCase(), (ClassNode)node);
        }
      }.indexNode(root);
    }
    return nameIndex.lookup(s.toLowerCase());
  }

}
