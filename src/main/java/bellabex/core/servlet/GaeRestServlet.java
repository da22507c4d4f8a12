/*
 * Routes every GET, POST, PUT and DELETE request to a public method named by the "method"
 * parameter. The class must carry @SimpleXml, and the method must carry @RestMethod with the
 * request's verb. Arguments marked @RestParam are read through AppContext, defaulted, converted
 * with ConvertUtils and validated, and all errors are gathered before the call. The service
 * instance comes from SingletonProvider and is called through an AspectChain that gets advice from
 * class, then method, annotations that are meta-annotated with @Aspect. Each caught exception
 * becomes a numbered ResponseGen result. The final value is written as raw bytes, a serialized DOM
 * Document, JAXB XML or text, or plain toString output.
 */
package bellabex.core.servlet;

import bellabex.core.annotation.Aspect;
import bellabex.core.annotation.RestMethod;
import bellabex.core.annotation.RestParam;
import bellabex.core.annotation.SimpleXml;
import bellabex.core.aspect.AspectBase;
import bellabex.core.aspect.AspectChain;
import bellabex.core.exception.AuthenticationErrorException;
import bellabex.core.exception.AuthorizationRequiredException;
import bellabex.core.exception.DataEmptyException;
import bellabex.core.exception.DuplicationException;
import bellabex.core.exception.ForbiddenException;
import bellabex.core.exception.InternalServerErrorException;
import bellabex.core.exception.InvalidParameterException;
import bellabex.core.exception.NotSupportedMethodException;
import bellabex.core.exception.NotSupportedOperationException;
import bellabex.core.exception.ResponseCodeException;
import bellabex.core.provider.InstanceProvider;
import bellabex.core.provider.SingletonProvider;
import bellabex.core.provider.ThreadLocalProvider;
import bellabex.core.util.AppContext;
import bellabex.core.util.JaxbUtil;
import bellabex.core.util.ResponseGen;
import bellabex.core.validator.RestParamErrors;
import bellabex.core.validator.RestParamValidator;
import bellabex.core.validator.RestParamValidatorException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class GaeRestServlet extends HttpServlet {

    /**
     * Init parameters are read straight from the config. An absent requestEncoding or
     * responseEncoding keeps the UTF-8 default, and an absent package leaves rootPackage null, so
     * class names are used exactly as the client sends them.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        if (config.getInitParameter("requestEncoding") != null) {
            requestEncoding = config.getInitParameter("requestEncoding");
        }
        if (config.getInitParameter("responseEncoding") != null) {
            responseEncoding = config.getInitParameter("responseEncoding");
        }
        rootPackage = config.getInitParameter("package");
        super.init(config);
    }

    /**
     * Log出力
     */
    private static Log log = LogFactory.getLog(GaeRestServlet.class);

    /**
     * リクエストエンコーディング
     */
    private String requestEncoding = "UTF-8";

    /**
     * レスポンスエンコーディング
     */
    private String responseEncoding = "UTF-8";

    /**
     * Prefix joined to the client's class path with a dot. For example, rootPackage "app.api" with
     * method "user.UserService.get" loads class "app.api.user.UserService" and calls "get". Null
     * or empty means no prefix.
     */
    private String rootPackage = null;

    /**
     * セッションごとのインスタンスプロバイダ InstanceProvider
     */
    protected InstanceProvider instanceProvider = new InstanceProvider();

    private static final long serialVersionUID = 6807245574600933798L;

    protected SingletonProvider singletonProvider = new SingletonProvider();
    
    /**
     * @see javax.servlet.GenericServlet#destroy()
     */
    @Override
    public void destroy() {
        // Releases the aspect instances, the shared service singletons and the thread-local values
        // held by the providers, so a restarted servlet builds them anew.
        instanceProvider.clear();
        SingletonProvider.clear();

        ThreadLocalProvider.clear();
        
        rootPackage = null;
        super.destroy();
    }

    /*
     * (Non Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.
     * HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        doRequest(req, res);
    }

    /*
     * (Non Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.
     * HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        doRequest(req, res);
    }

    
    /*
     * (Non Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doPut(javax.servlet.http.
     * HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        doRequest(req, res);
    }

    /*
     * (Non Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doDelete(javax.servlet.http.
     * HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        doRequest(req, res);
    }

    protected void doRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        // The Servlet API applies a request encoding only if it is set before any parameter is
        // read, so this must stay ahead of the first getParameter call below.
        req.setCharacterEncoding(requestEncoding);
        // @RestMethod(responseEncoding) may override this per method.
        res.setCharacterEncoding(responseEncoding);

        // Kept as the container reports it, for example "GET", for the exact, case-sensitive
        // comparison with @RestMethod values.
        String requestMethod = req.getMethod();

        // RequestをAppContextへ割り当て
        AppContext appContext = new AppContext();
        appContext.setRequest(req);
        appContext.setResponse(res);
        // Publishes the request and response as the thread's current context, so services and
        // aspects can reach them. The finally block resets it to null even when an error or early
        // return ends the request.
        AppContext.setCurrentContext(appContext);

        // Copied out of the context in the finally block, because the called service may switch
        // binary mode on, and a byte[] result also switches it on.
        boolean isBinary = false;
        String responseType = null;

        // 処理
        Object resultData;
        // One error collection is shared by every parameter's validation. It is also attached to
        // the code 8, 9 and 1 responses, so a client sees every failing field at once.
        RestParamErrors errors = new RestParamErrors();
        try {
            // メッセージのロケールをパラメータから設定
            String msgLocale = appContext.getParameter("msg_loc");
            // Only a non-empty msg_loc changes the message locale; otherwise AppContext keeps its
            // own.
            if (msgLocale != null && msgLocale.length() > 0) {
                appContext.setMsgLocale(msgLocale);
            }
            responseType = appContext.getParameter("response_type");
            String method = appContext.getParameter("method");
            // A missing or empty method parameter is not an error: the client is redirected,
            // relative to the current path, to a static page.
            if (method == null || method.length() <= 0) {
                //APIの一覧表示はstaticなindex.htmlに転送
                res.sendRedirect("services/index.html");
                return;
            }
            // The last dot separates class from method. For example, "UserService.get" gives class
            // "UserService" and method "get", while "a.b.C.run" gives class "a.b.C".
            int lastIndex = method.lastIndexOf(".");
            // A value without a dot is an unknown class, code 1.
            if (lastIndex < 0) {
                throw new ClassNotFoundException(method);
            }
            String className = null;
            if (rootPackage != null && rootPackage.length() > 0) {
                className = rootPackage + "." + method.substring(0, lastIndex);
            } else {
                className = method.substring(0, lastIndex);
            }
            String methodName = method.substring(lastIndex + 1);

            // A class that cannot be loaded raises ClassNotFoundException, which the handler below
            // reports as a parameter error and logs at error level.
            Class<?> targetClass = Class.forName(className);

            // 対象がSimpleXmlかチェック
            if (!targetClass.isAnnotationPresent(SimpleXml.class)) {
                // SimpleXml対応class以外はRestアクセスしない
                throw new NotSupportedMethodException(targetClass.getName()
                        + "is not SimpleXml Class.");
            }

            // RestfulServiceが持つmethodを取得
            Method[] methods = targetClass.getMethods();
            Method targetMethod = null;
            // Only the name is compared, and getMethods includes inherited public methods. With
            // overloads, whichever one getMethods lists first is chosen, and that method must
            // itself carry @RestMethod.
            for (Method m : methods) {
                if (m.getName().equals(methodName)) {
                    targetMethod = m;
                    break;
                }
            }
            
            if(targetMethod == null
                    || !targetMethod.isAnnotationPresent(RestMethod.class)) {
                //SimpleRestに対応していないmethodはRestアクセスしない
                throw new NotSupportedMethodException(methodName
                        + " is not RestMethod.");
            }
            
            // response type(content type)を取得
            String contentType = targetMethod.getAnnotation(RestMethod.class)
                    .contentType();
            // Content type and charset are set before any writer is obtained, because the
            // container ignores a charset set after getWriter.
            res.setContentType(contentType);
            
            // response encoding
            String charset = targetMethod.getAnnotation(RestMethod.class)
                    .responseEncoding();
            // An empty responseEncoding, the default, keeps the servlet-wide encoding set at the
            // start.
            if (charset.length() > 0) {
                res.setCharacterEncoding(charset);
            }
            
            String[] allowMethods = targetMethod.getAnnotation(RestMethod.class)
                    .value();
            
            boolean isAccessible = false;
            // Exact string match. For example, @RestMethod({"GET","POST"}) refuses a PUT request
            // with result code 9, and so does a lowercase "get".
            for (String allowMethod : allowMethods) {
                if (allowMethod.equals(requestMethod)) {
                    isAccessible = true;
                    break;
                }
            }
            if (!isAccessible) {
                throw new NotSupportedOperationException();
            }

            // パラメータの型を取得
            Class<?>[] paramTypes = targetMethod.getParameterTypes();
            // Arguments without @RestParam stay null when the method is invoked.
            Object[] params = new Object[paramTypes.length];

            // パラメータ情報を取得
            Annotation[][] paramAnnotation = targetMethod
                    .getParameterAnnotations();

            // Outer index is the parameter position and inner index is that parameter's
            // annotations. Only the first @RestParam on a parameter is used, through the break
            // below.
            for (int i = 0; i < paramAnnotation.length; i++) {
                for (int j = 0; j < paramAnnotation[i].length; j++) {
                    if (paramAnnotation[i][j].annotationType() == RestParam.class) {
                        // RestParam Annotation
                        RestParam restParam = (RestParam) paramAnnotation[i][j];
                        String key = restParam.name();
                        String[] sufixs = restParam.suffix();

                        // File bytes are taken only for multipart requests. A binary parameter on
                        // an ordinary request falls through to the array or single-value handling.
                        if (appContext.isMultipart() && restParam.binary()) {
                            // UploadされたFile Data
                            params[i] = appContext.getBytes(key);
                        } else if (paramTypes[i].isArray()) {
                            // 配列定義ありなら複数値取得
                            String[] val = null;
                            // Suffix mode builds one value per suffix. For example, name "tel"
                            // with suffixes {"1","2","3"} reads tel1, tel2 and tel3, and an absent
                            // one becomes null. The mode is used only when the first suffix is
                            // non-empty.
                            if (sufixs != null && sufixs.length > 0
                                    && sufixs[0] != null && sufixs[0].length() > 0) {
                                val = new String[sufixs.length];
                                for (int si = 0; si < sufixs.length; si++) {
                                    val[si] = appContext.getParameter(key
                                            + sufixs[si]);
                                }
                            } else {
                                val = appContext.getParameters(key);
                                // The default applies only when there are no values, or exactly
                                // one blank value. For example, "?ids=" with def "5" yields {"5"},
                                // while two values with one blank are left as given.
                                if (val == null
                                        || (val.length == 1 && (val[0] == null || val[0]
                                                .length() == 0))) {
                                    if (restParam.def().length() > 0) {
                                        // パラメータ値が空の場合でデフォルト値が定義されていれば
                                        // デフォルト値をセット
                                        val = new String[1];
                                        val[0] = restParam.def();
                                    }
                                }
                            }

                            // ConvertUtils converts the whole string array into the declared array
                            // type, for example Integer[] or int[].
                            if (val != null) {
                                params[i] = ConvertUtils.convert(val,
                                        paramTypes[i]);

                                // Blank entries are reset after conversion. A primitive array
                                // (int[]) keeps its converted value, as it cannot hold null.
                                for (int k = 0; k < val.length; k++) {
                                    // An absent suffix part is null.
                                    if ((val[k] == null || val[k].equals(""))
                                            && params[i] instanceof Object[]) {
                                        // Numberのnullは文字列のnullと同じzero lengthに
                                        // なってしまうのでここで無理やりnullをセット
                                        ((Object[]) params[i])[k] = null;
                                    }
                                }
                            } else {
                                params[i] = null;
                            }
                            // Array parameters are validated as converted values. Single
                            // parameters (below) are validated as the raw string or the
                            // default.
                            RestParamValidator.validate(method, params[i],
                                    restParam, errors);

                        } else {
                            // 単数パラメタ
                            String val = appContext.getParameter(key);
                            // A missing or empty value with no default gives null, which fails at
                            // invocation for a primitive parameter. With def "10" and an Integer
                            // parameter, the argument becomes 10.
                            if (val == null || val.length() == 0) {
                                if (restParam.def().length() > 0) {
                                    // パラメータ値が空の場合でデフォルト値が定義されていれば
                                    // デフォルト値をセット
                                    val = restParam.def();
                                    params[i] = ConvertUtils.convert(val,
                                            paramTypes[i]);
                                } else {
                                    // valが空の場合変換できないのでnullをセット
                                    params[i] = null;
                                }
                            } else {
                                params[i] = ConvertUtils.convert(val,
                                        paramTypes[i]);
                            }
                            // Validation sees the string that was actually used, so a default
                            // value is checked the same way a client value would be.
                            RestParamValidator.validate(method, val, restParam,
                                    errors);
                        }
                        // 最初のRestParamのみ処理する
                        break;
                    }
                }
            }

            // All parameters are checked before this throw, so one response reports every invalid
            // field rather than only the first.
            if (!errors.isEmpty()) {
                throw new RestParamValidatorException(errors);
            }

            // validate only?
            boolean validateOnly = Boolean.parseBoolean(appContext
                    .getParameter("validate"));
            if (validateOnly) {
                // 入力値チェック結果のOkレスポンスを組み立て
                resultData = ResponseGen.generateXML(0, null);
            } else {
                // One shared instance per service class, so service objects are reused across
                // requests and threads.
                Object restService = SingletonProvider.get(targetClass);

                //AspectChainを組み立て
                AspectChain chain = new AspectChain();
                // The target method, its instance and the arguments are fixed first; class-level
                // advice is then added before method-level advice.
                chain.setMainMethod(targetMethod, restService, params);

                //class単位のAspect
                Annotation[] classAnnotations = targetClass.getAnnotations();
                // Only annotations whose own type carries @Aspect become advice. The annotation
                // instance is passed along, so the aspect can read its attributes.
                for (Annotation classAnnotation : classAnnotations) {
                    Class<?> aType = classAnnotation.annotationType();
                    if (aType != null && aType.isAnnotationPresent(Aspect.class)) {
                        //Aspect Annotationが付いている
                        Aspect aspectType = aType.getAnnotation(Aspect.class);
                        Class<? extends AspectBase> aspectCl = aspectType.value();
                        // Aspect objects are obtained from the instance provider by their
                        // AspectBase class, not created here.
                        AspectBase aspect = (AspectBase) instanceProvider.get(aspectCl);
                        chain.addAdvice(aspect, classAnnotation);
                    }
                }

                //method単位のAspect
                Annotation[] methodAnnotations = targetMethod.getAnnotations();
                for (Annotation methodAnnotation : methodAnnotations) {
                    Class<?> aType = methodAnnotation.annotationType();
                    if (aType != null && aType.isAnnotationPresent(Aspect.class)) {
                        //Aspect Annotationが付いている
                        Aspect aspectType = aType.getAnnotation(Aspect.class);
                        Class<? extends AspectBase> aspectCl = aspectType.value();
                        AspectBase aspect = (AspectBase) instanceProvider.get(aspectCl);
                        chain.addAdvice(aspect, methodAnnotation);
                    }
                }

                // Runs the advice and the target method; exceptions that reach here are mapped by
                // the catch clauses below.
                resultData = chain.invoke();

                // Prevents a null result from failing at getClass below. A void or null result
                // goes out as an empty string, wrapped in XML unless the content type test below
                // skips the wrapping. After a switch to binary output, null answers 404.
                if (resultData == null && !appContext.isBinary()) {
                    resultData = "";
                }
                // バイト配列はバイナリデータとして扱う
                if (byte[].class.isInstance(resultData)) {
                    appContext.setIsBinary(true);
                }

                if (!appContext.isBinary()
                        && !Document.class.isInstance(resultData)
                        && !resultData.getClass().isAnnotationPresent(
                                XmlType.class)) {
                    // If Data is not Binary Data,
                    // Document Object and does not have XmlType
                    // built-in return-type methods return value.

                    String responseContentType = res.getContentType();
                    // Plain results are wrapped as code-0 XML unless the content type is null or
                    // starts with "text/html": the container reports the charset set above with
                    // it, e.g. "text/html;charset=utf-8".
                    if (responseContentType != null
                            && !responseContentType.startsWith("text/html")) {
                        resultData = ResponseGen.generateXML(0, null,
                                resultData.toString());
                    }
                }
            }
        } catch (NotSupportedMethodException me) {
            // 実行可能なサービスが存在しない
            resultData = ResponseGen.generateXML(8,
                    me.getMessage(), null, errors);
        } catch (NotSupportedOperationException oe) {
            // 許可されていないメソッドで呼び出された
            resultData = ResponseGen.generateXML(9,
                    oe.getMessage(), null, errors);
        } catch (ResponseCodeException re) {
            //ステータスコード返す場合はそのまま返して終了
            log.warn(re.toString());
            // The finally block still runs on this return, but the output section below is
            // skipped, so the status page is the whole response.
            res.sendError(re.getResponseCode());
            return;
        } catch (RestParamValidatorException ve) {
            // 入力チェックエラー
            resultData = ResponseGen.generateXML(1,
                    ve.getMessage(), null, errors);
        } catch (InvalidParameterException pe) {
            // 入力チェックエラー / 警告出力のみする
            resultData = ResponseGen.generateXML(1,
                    pe.getMessage());
            log.warn(pe.getMessage(), pe);
        } catch (InternalServerErrorException ie) {
            resultData = ResponseGen.generateXML(2,
                    ie.getMessage());
            log.error(ie.getMessage(), ie);
        } catch (DataEmptyException ee) {
            // データなし / 警告
            resultData = ResponseGen.generateXML(3, ee
                    .getMessage());
            log.warn(ee.getMessage(), ee);
        } catch (AuthorizationRequiredException ae) {
            // 認証が必要(ログインしていない)
            resultData = ResponseGen.generateXML(4, ae
                    .getMessage());
            log.warn(ae.getMessage(), ae);
        } catch (AuthenticationErrorException ae) {
            // 認証に失敗した
            resultData = ResponseGen.generateXML(5, ae
                    .getMessage());
            log.warn(ae.getMessage(), ae);
        } catch (DuplicationException de) {
            // データが重複
            resultData = ResponseGen.generateXML(6, de
                    .getMessage());
            log.warn(de.getMessage(), de);
        } catch (ForbiddenException fe) {
            // サービスは拒否された
            resultData = ResponseGen.generateXML(7, fe
                    .getMessage());
            log.warn(fe.getMessage(), fe);
        } catch (ClassNotFoundException ce) {
            // apiReqに対するClassは存在しなかった
            // パラメータエラーとしてエラーメッセージを作成
            resultData = ResponseGen.generateXML(1,
                    "パラメータエラー");
            log.error(ce.getMessage(), ce);
        } catch (IllegalArgumentException ie) {
            // paramの型が与えられたものと一致しない場合発生
            // パラメータエラーとしてエラーメッセージを作成
            resultData = ResponseGen.generateXML(1,
                    "パラメータエラー");
            log.error(ie.getMessage(), ie);
        } catch (RuntimeException se) {
            // システム障害的エラー / エラーとしてログに出力
            resultData = ResponseGen.generateXML(2,
                    "サーバ内部エラー");
            log.error(se.getMessage(), se);
        } catch (Exception e) {
            // システム障害的エラー / エラーとしてログに出力
            resultData = ResponseGen.generateXML(2,
                    "サーバ内部エラー");
            log.error(e.getMessage(), e);
        } finally {
            // バイナリデータかどうかの設定を取得
            isBinary = appContext.isBinary();
            AppContext.setCurrentContext(null);
        }

        // In binary mode resultData is cast to byte[]. Null, which can occur when the service
        // switched binary mode on and returned nothing, is answered with 404.
        if (isBinary) {
            // バイナリデータをそのまま転送
            OutputStream os = res.getOutputStream();
            if (resultData != null) {
                // byte data
                byte bytes[] = (byte[]) resultData;
                os.write(bytes, 0, bytes.length);
                os.close();
            } else {
                res.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } else if (Document.class.isInstance(resultData)) {
            // The DOM tree is serialized through an identity Transformer as indented XML into the
            // response writer, so the charset set earlier applies.
            try {
                Document document = (Document) resultData;
                TransformerFactory transFactory = TransformerFactory
                        .newInstance();
                Transformer transformer = transFactory.newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.METHOD, "xml");

                DOMSource source = new DOMSource(document);

                // Document
                PrintWriter pw = res.getWriter();
                StreamResult sr = new StreamResult(pw);

                transformer.transform(source, sr);

                pw.close();
            } catch (TransformerConfigurationException e) {
                log.error(e.getMessage(), e);
                PrintWriter pw = res.getWriter();
                pw.print(JaxbUtil.object2Xml(ResponseGen.generateXML(
                        2, "サーバ内部エラー")));
                pw.close();
            } catch (TransformerException e) {
                log.error(e.getMessage(), e);
                PrintWriter pw = res.getWriter();
                pw.print(JaxbUtil.object2Xml(ResponseGen.generateXML(
                        2, "サーバ内部エラー")));
                pw.close();
            }
        } else if (resultData.getClass().isAnnotationPresent(XmlType.class)
                || resultData.getClass().isAnnotationPresent(XmlRootElement.class)) {
            // JAXB-annotated results honour response_type. "vars" gives text/plain produced
            // through the XSL resources/xml2vars.xsl, and any other value, including "xml" or
            // none, gives marshalled XML.
            String resStr = "";
            if (responseType != null && !responseType.equals("xml")) {
                if (responseType.equals("vars")) {
                    res.setContentType("text/plain");
                    resStr = JaxbUtil.object2Html(resultData,
                            "resources/xml2vars.xsl",
                            appContext.getResponseEncoding());
                } else {
                    resStr = JaxbUtil.object2Xml(resultData,
                            appContext.getResponseEncoding());
                }
            } else {
                resStr = JaxbUtil.object2Xml(resultData,
                        appContext.getResponseEncoding());
            }

            PrintWriter pw = res.getWriter();
            pw.print(resStr);
            pw.close();
        } else {
            // Anything left is printed as toString. For example, a plain string returned under a
            // text/html content type goes out unwrapped.
            PrintWriter pw = res.getWriter();
            pw.print(resultData.toString());
            pw.close();
        }
    }
}
