/*
 * Builds the global card registry from the Java sources in ./cards/. Any source with no class file
 * under ./cards/compiled/ is compiled with the system Java compiler. Every card class is then
 * loaded through one URLClassLoader, built with its no-argument constructor and registered.
 * Registration fills static maps from image-set key to card and to mask type, and records
 * double-faced hints and the LRIG types of qualifying LRIGs. Once every card is in, hinted cards
 * are linked to their partners. A call made after cards are already registered does nothing.
 */
package open.batoru.data;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import open.batoru.UtilRandom;

public final class CardLoader {
  private static final List<Card> dataCardObjects = new ArrayList<>();
  private static final Map<String, Card> dataImageSets = new HashMap<>();
  private static final Map<String, CardDataImageSet.MaskType> dataImageSetsMask = new HashMap<>();
  private static final Map<Card, String> dataDoubleFacedImageSetHints = new HashMap<>();
  private static final Set<CardConst.CardLRIGType> dataLevel4LRIGTypes = new HashSet<>();

  public static void load() {
    if(!dataCardObjects.isEmpty())
      return;

    final File pathCards = new File("./cards/");
    // listFiles gives null when ./cards/ is missing or is not a directory. An empty directory
    // gives an empty array, and loading carries on with no cards.
    final File[] listSourceFiles = pathCards.listFiles((dir, name) -> name.endsWith(".java"));
    if(listSourceFiles == null) {
      System.err.println("Error: No card files found.");
      return;
    }

    final URLClassLoader classLoader;
    try {
      final File pathCompiled = new File("./cards/compiled/");
      if(!pathCompiled.exists() && !pathCompiled.mkdir()) {
        System.err.println("Error: Couldn't create compiled directory.");
        return;
      }
      // The loader points at the output root, so class files the compiler writes there later in
      // this method are still found under their package path.
      classLoader = new URLClassLoader(new URL[] {pathCompiled.toURI().toURL()});
    } catch(MalformedURLException | SecurityException ex) {
      System.err.println(ex.getMessage());
      return;
    }

    final List<File> listUncompiledCardFiles = new ArrayList<>();
    for(File file : listSourceFiles) {
      // Maps Foo.java to ./cards/compiled/open/batoru/data/cards/Foo.class, the class name
      // loadCardClassFromFile requests. While that file exists, the source is loaded from it and
      // not recompiled.
      final File fileCompiled = new File("./cards/compiled/open/batoru/data/cards/" + file.getName().substring(0, file.getName().length() - ".java".length()) + ".class");

      if(!fileCompiled.exists()) {
        System.out.println("To be compiled: " + file.getName());
        listUncompiledCardFiles.add(file);
      } else
        loadCardClassFromFile(classLoader, fileCompiled);
    }

    if(!listUncompiledCardFiles.isEmpty()) {
      System.out.println("Compiling new cards. Please, wait...");
      // Points java.home at the bundled JDK before the compiler is requested; the directory layout
      // differs on macOS.
      System.setProperty("java.home", !System.getProperty("os.name").toLowerCase().contains("mac") ? "./jdk/" : "./jdk/Contents/Home/");
      final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
      final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

      try(StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8)) {
        final List<String> listOptions = new ArrayList<>();
        listOptions.add("-cp");
        // The running application's class path lets card sources compile against the game classes.
        listOptions.add(System.getProperty("java.class.path"));
        listOptions.add("-d");
        listOptions.add("./cards/compiled/");

        final Iterable<? extends JavaFileObject> compilationUnit = fileManager.getJavaFileObjectsFromFiles(listUncompiledCardFiles);
        final JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, diagnostics, listOptions, null, compilationUnit);

        // All new sources form one task, so a single error leaves every one of them unloaded and
        // only the diagnostics are printed. The source File is passed on, because
        // loadCardClassFromFile uses only its base name.
        if(task.call()) {
          for(File file : listUncompiledCardFiles)
            loadCardClassFromFile(classLoader, file);
          System.out.println(listUncompiledCardFiles.size() + " new cards compiled.");
        } else
          for(Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
            System.err.println("*** Error on line " + diagnostic.getLineNumber() + " in " + (diagnostic.getSource() != null ? diagnostic.getSource().toUri() : "unknown source") + ":");
            System.err.println("* " + diagnostic.getMessage(null));
          }
      } catch(IOException ex) {
        System.err.println(ex.getMessage());
      }
    }

    System.out.println(dataCardObjects.size() + " cards loaded successfully!");
    // Linking waits until every card is registered, because a hint may name a card that was loaded
    // later.
    linkDoubleFacedCardPairs();
  }

  /**
   * Loads open.batoru.data.cards.<base name>, so it accepts either a .java or a .class file.
   * Reflection failures and classes that are not a Card are reported and skipped.
   */
  private static void loadCardClassFromFile(URLClassLoader classLoader, File file) {
    try {
      final Class<?> classCard = classLoader.loadClass("open.batoru.data.cards." + file.getName().substring(0, file.getName().lastIndexOf('.')));
      final Object classObject = classCard.getDeclaredConstructor().newInstance();
      if (classObject instanceof Card card) {
        registerCard(card);
      } else
        System.err.println("Error: File " + file.getName() + " is not a valid Card class!");
    } catch(ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException ex) {
      System.err.println(ex.getMessage());
    }
  }

  /**
   * onCardRegistered runs first, so the checks below see what it sets. A card without a
   * double-faced hint adds its LRIG types to the level-4 set when it is a LRIG above level 3, its
   * primary image set does not end in B, and its original name differs from its name. A hinted
   * card is queued for linking instead.
   */
  private static void registerCard(Card cardObject) {
    dataCardObjects.add(cardObject);
    cardObject.onCardRegistered();

    if(cardObject.getDoubleFacedCardPairImageSetHint() == null) {
      if(cardObject.getType().matches(CardConst.CardType.LRIG) && cardObject.getLevel() > 3 && !cardObject.getImageSets().getPrimaryImageSet().endsWith("B") &&
         !cardObject.getOriginalName().equals(cardObject.getName()))
        dataLevel4LRIGTypes.addAll(cardObject.getLRIGType().getValue());
    } else
      dataDoubleFacedImageSetHints.put(cardObject, cardObject.getDoubleFacedCardPairImageSetHint());
  }

  /**
   * The first card of a pair to be reached becomes the front. Its partner is marked BACK and its
   * hint is cleared, so the null check skips the partner when it comes up later. Which card comes
   * first follows HashMap order. A hint naming no registered image set only logs a warning.
   */
  private static void linkDoubleFacedCardPairs() {
    int countLinkedPairs = 0;
    Card cardObject2;
    for(Card cardObject : dataDoubleFacedImageSetHints.keySet()) {
      if(cardObject.getDoubleFacedCardPairImageSetHint() == null)
        continue;
      cardObject2 = CardLoader.getCardByImageSet(dataDoubleFacedImageSetHints.get(cardObject));
      if(cardObject2 == null) {
        System.err.println("Warning: Missing card pair for double-faced card: " + cardObject);
        continue;
      }
      cardObject.setDoubleFacedCardPairObject(cardObject2);
      cardObject2.setDoubleFacedCardPairObject(cardObject);
      cardObject2.setCardFace(CardConst.CardFace.BACK);

      ++countLinkedPairs;
      cardObject2.setDoubleFacedCardPairImageSetHint(null);
    }
    if(countLinkedPairs > 0)
      System.out.println("Linked " + countLinkedPairs + " double-faced card pairs.");
  }

  public static List<Card> getCachedDataCardObjectArray() {
    return Collections.unmodifiableList(dataCardObjects);
  }

  /**
   * Double-faced keys skip the empty and file checks. Other keys must be non-empty, and a missing
   * images/cards/<key>.jpg only warns. A key already held by another card logs a warning and is
   * then taken over by this card. Only non-NORMAL masks are stored, so getImageSetMaskType falls
   * back to NORMAL for all other keys.
   */
  public static void addImageSet(String imageSet, Card card, CardDataImageSet.MaskType maskType) {
    if(maskType != CardDataImageSet.MaskType.DOUBLE_FACED_UR) {
      if(imageSet.isEmpty()) {
        System.err.println("Warning: No ImageSets listed for card: " + card);
        return;
      }
      final File file = new File("images/cards/" + imageSet + ".jpg");
      if(!file.exists())
        System.err.println("Warning: Missing ImageSet file \"" + imageSet + "\" for card: " + card);
    }

    if(dataImageSets.containsKey(imageSet) && dataImageSets.get(imageSet) != card)
      System.err.println("Warning: Duplicate ImageSet listed for card: " + card + " (original: " + dataImageSets.get(imageSet) + ")");

    dataImageSets.put(imageSet, card);
    if(maskType != CardDataImageSet.MaskType.NORMAL)
      dataImageSetsMask.put(imageSet, maskType);
  }

  public static Card getCardByImageSet(String imageSet) {
    return dataImageSets.get(imageSet);
  }

  public static CardDataImageSet.MaskType getImageSetMaskType(String imageSet) {
    return dataImageSetsMask.getOrDefault(imageSet, CardDataImageSet.MaskType.NORMAL);
  }

  public static int getTotalCards() {
    return dataCardObjects.size();
  }

  /**
   * True when any of the given types was collected from a qualifying LRIG in registerCard.
   */
  public static boolean hasLevel4LRIG(CardDataLRIGType dataLRIGType) {
    return dataLRIGType.getValue().stream().anyMatch(dataLevel4LRIGTypes::contains);
  }

  @Deprecated
  public static String getRandomCardImageSet() {
    return dataCardObjects.get(UtilRandom.get_z(dataCardObjects.size())).getImageSets().getPrimaryImageSet();
  }

  private CardLoader() {}
}
