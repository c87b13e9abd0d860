/*
 * Builds a link preview from an HTML page with jsoup: getHtmlElement and getHtmlElement1 return a
 * three-item array of title, description and image URL. The title falls back from the head title
 * tag to a meta itemprop="name" entry, then to the body h1 text, or the h2 text when h1 is empty.
 * The description comes from meta tags and the image from getImg. GetDivContent scores divs by
 * their text so that GetDocContent and GetDocImages can pick out the div with the most text.
 * redirectPath follows HTTP redirects and returns the final URL.
 */
package com.jalbenia.im.wemeeting.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlUtils {

	/** 去除回车 \n \t 空格*/
	@SuppressWarnings("all")
	public static String replaceBlank(String text)
	{
		String str = "";
		if (text != null)
		{
			// The \s* alternative matches every whitespace character, including plain spaces, so
			// "Hello World\n" becomes "HelloWorld".
			Pattern p = Pattern.compile("\t|\r|\n|\\s*");
			Matcher m = p.matcher(text);
			str = m.replaceAll("");
		}
		return str;
	}

    /**获取html文档**/
	public static Document GetHtmlDoc(String html)
	{
		// No base URI is given, so later abs:src lookups give an empty string for relative image
		// paths.
		return Jsoup.parse(html);
	}

    /**获取标题，该标题必须是在title标签类**/
	public static String getTitleText(Document document){

		// Matches elements with class "title" inside head, not the title tag; when several heads
		// match, the last one's text is returned.
		String desc = null;
		Elements elements = document.select("head");
		for (Element e: elements) {
			desc = e.getElementsByClass("title").text();
		}
		return desc;
	}

	/**
	 * Same extraction as getHtmlElement, but on a document that has already been parsed.
	 */
	public static String[] getHtmlElement1(Document doc){

		String[] strs = new String[3];
		String title = "";
		String description = "";
		String imgUrl = "";
		Elements metaElements = doc.head().select("meta");
		//获取标题
		title = replaceBlank(doc.head().getElementsByTag("title").text());
		//从head节点获取不到标题，从body节点获取
		if("".equals(title) || title==null){
			// Only the first meta with itemprop="name" is used, because of the break below.
			for (Element e: metaElements) {
				String content = e.attr("content");
				if ("name".equalsIgnoreCase(e.attr("itemprop"))) {
					title = replaceBlank(content);
					break;
				}

			}
		}
		if("".equals(title) || title==null){
			String tagContent = "";
			// h1 text is used when it is non-empty, otherwise h2; it is stripped of whitespace
			// only later, at strs[0].
			if(!"".equals(doc.body().getElementsByTag("h1").text())){
				tagContent = doc.body().getElementsByTag("h1").text();
			}else {
				tagContent = doc.body().getElementsByTag("h2").text();
			}
			title = tagContent;
		}

		//获取描述
		for (Element e: metaElements) {
			// There is no break, so the last meta whose itemprop or name is "description" wins.
			String content = e.attr("content");
			if ("description".equalsIgnoreCase(e.attr("itemprop"))) {
				description = replaceBlank(content);
			}else if("description".equalsIgnoreCase(e.attr("name"))){
				description = replaceBlank(content);
			}
		}
		imgUrl = getImg(doc);
		strs[0] = replaceBlank(title);
		strs[1] = replaceBlank(description);
		strs[2] = imgUrl;
		return strs;
	}
	/**解析html，返回标题、描述和图片地址**/
	public static String[] getHtmlElement(String html){

		String[] strs = new String[3];
		String title = "";
		String description = "";
		String imgUrl = "";

		// Logs the whole page source at error level on every call.
		Log.e("ShareToFriend-----3", html);
		Document doc = GetHtmlDoc(html);

		Elements metaElements = doc.head().select("meta");

		//获取标题
		title = replaceBlank(doc.head().getElementsByTag("title").text());
		//从head节点获取不到标题，从body节点获取
		if("".equals(title) || title==null){
			for (Element e: metaElements) {
				String content = e.attr("content");
				if ("name".equalsIgnoreCase(e.attr("itemprop"))) {
					title = replaceBlank(content);
					break;
				}

			}
		}
		if("".equals(title) || title==null){
			String tagContent = "";
			if(!"".equals(doc.body().getElementsByTag("h1").text())){
				tagContent = doc.body().getElementsByTag("h1").text();
			}else {
				tagContent = doc.body().getElementsByTag("h2").text();
			}
			title = tagContent;
		}

		//获取描述
		for (Element e: metaElements) {
			String content = e.attr("content");
			if ("description".equalsIgnoreCase(e.attr("itemprop"))) {
				description = replaceBlank(content);
			}else if("description".equalsIgnoreCase(e.attr("name"))){
				description = replaceBlank(content);
			}
		}
		imgUrl = getImg(doc);
		strs[0] = replaceBlank(title);
		strs[1] = replaceBlank(description);
		strs[2] = imgUrl;
		return strs;

	}

	/** 获取一个摘要 */
	public static String getDescription(Elements paragraphs, int cnt) {

		// Returns the text of the first paragraph with at least cnt characters. If none has that
		// many, it retries with cnt lowered by 5 while cnt is above 10, so cnt 20 tries 20, 15 and
		// then 10, and may still return null.
		String description = null;
		for (Element p : paragraphs) {
			if (p.text().length() < cnt)
				continue;

			description = p.text();
			break;
		}

		if (TextUtils.isEmpty(description) && cnt > 10) {
			description = getDescription(paragraphs, cnt - 5);
		}
		return description;
	}
	/** 获取doc中的所有图片 */
	public static ArrayList<String> GetDocImages(Document document)
	{
		Elements divs = document.body().getElementsByTag("div");
		// Images are added each time a div sets a new longest-text record, so the list collects
		// images from every div that was the longest so far in document order, not only from the
		// final winner.
		int longestTextLength = -1;
		ArrayList<String> imgList = new ArrayList<>();
		for (int j = 0; j < divs.size(); j++)
		{
			Element element = divs.get(j);
			String divText = GetDivContent(element);
			if (divText.length() > longestTextLength)
			{
				longestTextLength = divText.length();
				Elements imgElements = element.getElementsByTag("img");
				for (Element imgElement : imgElements) {
					imgList.add(imgElement.attr("abs:src"));
				}
			}

		}
		return imgList;
	}
	/** 获取P标签中的第一个图片，没有则取body中的第一个图片 */
	public static String getImg(Document doc){
		// Order of preference: the first img inside any p, then the first img anywhere in body,
		// then the div-based list; "" when there is none.
		for (Element e : doc.body().select("p")) {
			Elements imgElements = e.getElementsByTag("img");
			if(imgElements.size()>0){
				return imgElements.get(0).attr("abs:src");
			}
		}
		Elements imgElements = doc.body().getElementsByTag("img");
		if(imgElements.size()>0){
			return imgElements.get(0).attr("abs:src");
		}
		if(GetDocImages(doc)!= null && GetDocImages(doc).size()>0){
			return GetDocImages(doc).get(0);
		}
		return "";
	}

	/** 获取doc中的所有图片 */
	public static List<String> getImgs(Document doc)
	{
		List<String> imgs = new ArrayList<String>();
		// Uses the raw src attribute, unlike getImg, so relative paths are returned as written.
		Elements elements = doc.select("img[src]");
		for (Element e : elements) {
			imgs.add(e.attr("src"));
		}
		return imgs;
	}

	/** 获取doc中的文本内容 */
	public static String GetDocContent(Document document)
	{
		// Ties keep the earlier div, and null is returned when body has no div.
		Elements divs = document.body().getElementsByTag("div");
		int longestTextLength = -1;
		String result = null;
		for (int j = 0; j < divs.size(); j++)
		{
			String divText = GetDivContent(divs.get(j));
			if (divText.length() > longestTextLength)
			{
				result = divText;
				longestTextLength = divText.length();
			}

		}
		return result;
	}


	/**
	 * 将Div下的DOM按先根顺序遍历 ， 获取文本内容
	 */
	public static String GetDivContent(Element root)
	{
		StringBuilder builder = new StringBuilder();
		// An explicit stack with children pushed in reverse order pops them in document order,
		// which gives a pre-order walk without recursion.
		Stack<Element> stack = new Stack<Element>();
		stack.push(root);
		while (!stack.empty())
		{
			Element element = stack.pop();
			// Nested divs are skipped together with their whole subtree, because callers score
			// each div separately.
			if ((element == root) || (!element.tagName().equals("div")))
			{
				// A p without links contributes its text and its children are not visited, and a p
				// with class "pictext" is dropped. A p with links falls through, so its children
				// are walked one by one.
				if ((element.tagName().equals("p")) && (element.getElementsByTag("a").size() == 0))
				{
					String className = element.className();
					if ((className.length() != 0) && (className.equals("pictext"))) {
						continue;
					}
					builder.append(element.text());
					builder.append("\n");
					continue;
				}
				if (element.tagName().equals("td"))
				{
					// A td that contains any div is skipped; otherwise its whole text is taken at
					// once.
					Elements nestedDivs = element.getElementsByTag("div");
					if (nestedDivs.size() != 0) {
						continue;
					}
					builder.append(element.text());
					builder.append("\n");
					continue;
				}
				Elements children = element.children();
				for (int i = children.size() - 1; i >= 0; i--) {
					stack.push(children.get(i));
				}
			}
		}
		String content = builder.toString();
		return content;
	}
	/**获取重定向后的最终url**/
	@SuppressWarnings("all")
	public static String redirectPath(String url, String agent)
			throws MalformedURLException
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection)new URL(url).openConnection();

			// Connect and read timeouts of 30 seconds each.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("User-Agent", agent);
			conn.setInstanceFollowRedirects(true);
			// getResponseCode forces the request so that redirects are followed; getURL then
			// reports the final address. HttpURLConnection does not follow a redirect that changes
			// protocol.
			conn.getResponseCode();
			String newurl = conn.getURL().toString();
			return newurl;
		} catch (MalformedURLException malformedurlexception) {
			throw malformedurlexception;
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
			// Other I/O failures are printed and give null, while a malformed URL is rethrown to
			// the caller.
			String newurl = null;
			return newurl;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
