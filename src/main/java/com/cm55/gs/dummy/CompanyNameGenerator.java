/*
 * Makes random dummy company names by joining a word template to a person name read from
 * br_person. The constructor turns the prefix and suffix word tables into template objects,
 * appends the trade templates, and loads the names once. After that, pickCompanyName draws from
 * every template and pickTradeName draws only from the trade ones. Both share the loaded name
 * array, and each result joins the names and the readings in the same order.
 */
package com.cm55.gs.dummy;

import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.Pair;
import com.cm55.util.ProgressTracker;

import java.util.HashSet;
import java.util.Set;

/**
 * ダミー会社名ジェネレータを取り扱う。
 */

public class CompanyNameGenerator {

  private static final Logger log = LogFactory2.getLogger(CompanyNameGenerator.class);
  /**
   * プレフィックス/サフィックス形式の名前
   */
  private static abstract class NameTemplate {

    /** 名前 */
    public final String name;

    /** 読み */
    public final String yomi;

    /** サプライヤ向けかどうか */
    public boolean supplier;

    protected NameTemplate(String name, String yomi, boolean supplier) {
      this.name = name;
      this.yomi = yomi;
      this.supplier = supplier;
    }

    /**
     * 家族名とこの名前を結合して新たな名前を作成する
     */
    public abstract NameYomi combine(NameYomi familyName);
  }

  private static class PrefixNameTemplate extends NameTemplate {

    private PrefixNameTemplate(String name, String yomi) {
      super(name, yomi, false);
    }
    private PrefixNameTemplate(String name, String yomi, boolean supplier) {
      super(name, yomi, supplier);
    }

    @Override
    public NameYomi combine(NameYomi familyName) {
      // The word goes in front, so スナック plus a person name gives スナック followed by that name, and
      // the readings are joined in the same order.
      return new NameYomi(name + familyName.name, yomi + familyName.yomi);
    }
  }

  private static class SuffixNameTemplate extends NameTemplate {

    private SuffixNameTemplate(String name, String yomi) {
      super(name, yomi, false);
    }

    private SuffixNameTemplate(String name, String yomi, boolean supplier) {
      super(name, yomi, supplier);
    }

    @Override
    public NameYomi combine(NameYomi familyName) {
      return new NameYomi(familyName.name + name, familyName.yomi + yomi);
    }
  }

  /**
   * This is a flat list of pairs: an even index holds the word and the next index holds its
   * reading. The length must stay even, or the constructor's i+1 lookup throws.
   */
  private static String[] prefixWords = {
      "スナック", "すなっく",
      "お食事処","おしょくじどころ",
      "キッチン","きっちん",
      "薬の", "くすりの",
      "クラブ", "くらぶ",
      "ジュエリー", "じゅえりー",
      "レンタル", "れんたる",
      "インテリア", "いんてりあ",
      "ナイトイン", "ないといん"
  };
  private static String[] suffixWords = {
      "石油", "せきゆ",
      "クリニック", "くりにっく",
      "病院", "びょういん",
      "美容室", "びよう" + "しつ",
      "美容院", "びよう" + "いん",
      "建設",  "けんせつ",
      "書店", "しょてん",
      "そば", "そば",
      "ラーメン", "らーめん",
      "うどん", "うどん",
      "肉店", "にくてん",
      "鮮魚", "せんぎょ",
      "電器", "でんき",
      "材木店", "ざいもくてん",
      "石材店", "せきざいてん",
      "法律事務所", "ほうりつじむしょ",
      "会計事務所", "かいけいじむしょ",
      "設計", "せっけい",
      "コンサルタント", "こんさるたんと",
      "コンピューター", "こんぴゅーたー",
      "システム", "しすてむ",
      "ペット", "ぺっと",
      "動物病院", "どうぶつびょういん",
      "時計店", "とけいてん",
      "ベーカリー", "べーかりー",
      "菓子店", "かしてん",
      "自動車", "じどうしゃ",
      "モータース", "もーたーす",
      "寿司店", "すしてん",
      "印刷", "いんさつ",
      "運送", "うんそう",
      "園芸店", "えんげいてん",
      "玩具店", "がんぐてん",
      "リース", "りーす",
      "果実店", "かじつてん",
      "ふとん店", "ふとんてん",
      "楽器", "がっき",
      "金物店", "かなものてん",
      "ガラス店", "がらすてん",
      "ダンス教室", "だんすきょうしつ",
      "乾物店", "かんぶつてん",
      "整形外科", "せいけいげか",
      "カイロプロクティック", "かいろぷらくてぃっく",
      "家具", "かぐ",
      "文具店", "ぶんぐてん",
      "クリーニング", "くりーにんぐ",
      "製茶", "せいちゃ",
      "住宅", "じゅうたく",
      "ホーム", "ほーむ",
      "ハウジング", "はうじんぐ",
      "工務店", "こうむてん",
      "酒店", "さけてん",
      "メガネ", "めがね",
      "コンタクト", "こんたくと",
      "土木", "どぼく",
      "帽子店", "ぼうしてん",
      "不動産", "ふどうさん",
      "エステティック", "えすててぃっく",
      "運輸", "うんゆ",
      "水産", "すいさん",
      "製菓", "せいか",
      "ビル", "びる",
      "火薬店", "かやくてん",
      "製缶", "せいかん",
      "工芸社", "こうげいしゃ",
      "機械", "きかい",
      "鉄工所", "てっこうじょ",
      "空調設備", "くうちょうせつび",
      "ホテル","ほてる",
      "旅館", "りょかん"
  };


  /**
   * These are supplier-flagged suffix templates. allTemplates reuses the same objects, and
   * pickTradeName uses this array alone.
   */
  private static NameTemplate[] tradeTemplates = {
      new SuffixNameTemplate("商会", "しょうかい", true),
      new SuffixNameTemplate("産業", "さんぎょう", true),
      new SuffixNameTemplate("販売", "はんばい", true),
      new SuffixNameTemplate("商事", "しょうじ", true),
      new SuffixNameTemplate("商店", "しょうてん", true),
      new SuffixNameTemplate("興産", "こうさん", true),
      new SuffixNameTemplate("興業", "こうぎょう", true)
      
  };
  
  /**
   * Prefix templates sit at 0–8, suffix templates at 9–78 and trade templates at 79–85.
   */
  private NameTemplate[] allTemplates;

  /** 人名 */
  private NameYomi[] personNames;

  public CompanyNameGenerator(Session session, ProgressTracker progRoot) {
    if (progRoot == null) progRoot = new ProgressTracker();

    // Two array entries make one template, so the size is (18 + 140) / 2 + 7 = 86. After the three
    // loops, index must end at exactly that length.
    allTemplates = new NameTemplate[
                                    ((prefixWords.length + suffixWords.length) / 2) + tradeTemplates.length
                                    ];
    int index = 0;
    for (int i = 0; i < prefixWords.length; i+=2) {
      allTemplates[index++] = new PrefixNameTemplate(prefixWords[i], prefixWords[i+1]);
    }
    for (int i = 0; i < suffixWords.length; i+=2) {
      allTemplates[index++] = new SuffixNameTemplate(suffixWords[i], suffixWords[i+1]);
    }
    for (int i = 0; i < tradeTemplates.length; i++) {
      allTemplates[index++] = tradeTemplates[i];
    }

    // 個人名
    Set<NameYomi> personNameSet = new HashSet<NameYomi>();
    // The rows are read once, and only the first element of each splitName pair is kept. The
    // HashSet merges entries that NameYomi's equals and hashCode treat as equal.
    QueryResult qr = session.executeQuery("select psn_name, psn_yomi from br_person");
    try {
      while (qr.next()) {
        progRoot.reportActivity();
        String name = qr.getString(0);
        String yomi = qr.getString(1);

        // nullの場合は処理しない
        Pair<NameYomi,NameYomi> values = NameYomi.splitName(name, yomi);
        if (values == null) continue;
        personNameSet.add(values.first);
      }
    } finally {
      // The cursor is closed in finally, so it is released even if a read or splitName throws.
      qr.close();
    }    
    personNames = personNameSet.toArray(new NameYomi[0]);    
    progRoot.done();
  }

  private NameYomi pickPersonName() {
    // Math.random() is in [0, 1), so the product floors to 0..length-1 and the clamp only guards
    // the ends. With no person rows the length is 0, the clamp gives -1 and the lookup throws
    // ArrayIndexOutOfBoundsException.
    int familyIndex = (int)(Math.random() * personNames.length);
    familyIndex = Math.min(personNames.length - 1, Math.max(familyIndex, 0));
    return personNames[familyIndex];
  }

  public NameYomi pickCompanyName() {
    // The pick is uniform over all 86 templates. For example, 0.5 × 86 = 43 selects a suffix
    // template, and the 7 trade templates can also be drawn here.
    int companyIndex = (int)(Math.random() * allTemplates.length);
    companyIndex = Math.min(allTemplates.length - 1, Math.max(companyIndex, 0));
    return allTemplates[companyIndex].combine(pickPersonName()); 
  }

  public NameYomi pickTradeName() {
    // Only the 7 trade templates are drawn from, so every result ends with one of their words.
    int supplierIndex = (int)(Math.random() * tradeTemplates.length);
    supplierIndex = Math.min(tradeTemplates.length - 1, Math.max(supplierIndex, 0));
    return tradeTemplates[supplierIndex].combine(pickPersonName()); 
  }

}
